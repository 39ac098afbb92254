/*
 * Tracking request sending positions and Ids entries with CMD_TRACK set.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.Ids;
import com.dranodor.core.network.structures.PositionTrck;

public class TrackingRequest extends CtMessage {
	private static final long serialVersionUID = -8034691588450131987L;
	public PositionTrck[] POS; 
	/**
	 * True unless the caller clears it before sending.
	 */
	public boolean DISTANCE_TIME = true;
    public Ids[] IDS;
	
	public TrackingRequest() {
		super();
		this.CMD = Cmd.CMD_TRACK;
	}
	
	

}
