/*
 * Holds a car's track points and picks the earliest arrival from them.
 */
package com.dranodor.core.network.structures;

public class Trck  {
	
	public int ID;
	public Position[] POS;
	/**
	 * Uses the point with the smallest TIME and that point's DIST, with both longs cast to int.
	 */
	public EstimatedArrivalInfo getMinTime() {
		int minTime = Integer.MAX_VALUE;
		int dist = 0;
		for(int i = 0; i < POS.length; ++i) {
			if((int)POS[i].TIME < minTime) {
				minTime = (int) POS[i].TIME;
				dist = (int) POS[i].DIST; 
			}
		}
		// An empty POS yields Integer.MAX_VALUE and distance 0; a zero time is raised to 1.
		if (minTime == 0) minTime = 1;
		return new EstimatedArrivalInfo(minTime, dist);
	}
}
