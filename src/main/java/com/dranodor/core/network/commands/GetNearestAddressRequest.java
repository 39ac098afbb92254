/*
 * Asks for the address nearest a position, for the given CompanyId, with CMD set to
 * CMD_GET_NEAREST_ADDRESS.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.PositionTrck;

public class GetNearestAddressRequest extends CtMessage {
	private static final long serialVersionUID = -6398271015837908595L;

	public int CompanyId;
	public PositionTrck POS;
	
	public GetNearestAddressRequest() {
		super();
		this.CMD = Cmd.CMD_GET_NEAREST_ADDRESS;
	}
}
