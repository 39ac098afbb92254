/*
 * Mutable holder for one int ID; unlike its neighbours, it is not Serializable.
 */
package com.dranodor.core.network.structures;

public class Ids {
	
	public Ids(int ID) {
		this.ID = ID;
	}

	public int ID;

}
