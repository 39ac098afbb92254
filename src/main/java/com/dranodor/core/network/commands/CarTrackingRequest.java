/*
 * Car tracking message sending one position, POS, with CMD preset to CMD_CAR_TRACK.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.PositionTrck;

public class CarTrackingRequest extends CtMessage {
	private static final long serialVersionUID = -2711791067174221397L;
	public PositionTrck POS;
	
	public CarTrackingRequest() {
		super();
		this.CMD = Cmd.CMD_CAR_TRACK;
	}
}
