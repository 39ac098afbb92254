/*
 * Sends an array of tracked positions for location adjustment; CMD is CMD_LA.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.PositionTrck;

public class LocationAdjustmentRequest extends CtMessage {
	private static final long serialVersionUID = 5801658602029697216L;
	public PositionTrck[] POS;
	
	public LocationAdjustmentRequest() {
		super();
		this.CMD = Cmd.CMD_LA;
	}
}
