/*
 * Reply to car tracking, giving a position array with distance, time and car identifiers; it sets
 * no CMD itself.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.structures.Position;

public class CarTrackingResponse extends CtMessage {
	private static final long serialVersionUID = 214180713476070624L;
	public String NR;
	public Position[] POS;
	public long DIST;
	public long TIME;
	public String CAR_NR;
	public String TYPE;
}
