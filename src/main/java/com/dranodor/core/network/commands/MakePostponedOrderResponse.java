/*
 * Reply to a postponed order, echoing addresses, DT, notes and ids.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.structures.Addr;

public class MakePostponedOrderResponse extends CtMessage {
	private static final long serialVersionUID = -6523424738480151234L;
	public Addr[] ADDR;
	public Addr ADDR_TO;
	public String DT;
	public int ID;
	public String NOTES;
	public int SHARED_ID;
}
