/*
 * Tracking reply, giving tracks, addresses and the distance-time and ride-share flags.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.Trck;

public class TrackingResponse extends CtMessage {
	private static final long serialVersionUID = -6314952451382106665L;
	public Trck[] TRCK;
	public Addr[] ADDR;
	public boolean DISTANCE_TIME;
    public boolean HAS_RSO;
}
