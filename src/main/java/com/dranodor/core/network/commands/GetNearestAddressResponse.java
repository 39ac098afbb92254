/*
 * Reply holding the single nearest address found.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.structures.Addr;

public class GetNearestAddressResponse extends CtMessage {
	private static final long serialVersionUID = 3841275608414556693L;
	public Addr ADDR;
}
