package com.dranodor.core.network.structures;

/**
 * The nearest car's minutes and distance to the pickup, as Trck.getMinTime() finds them.
 */
public class EstimatedArrivalInfo {
	private final int minTime;
	private final int dist;

	public EstimatedArrivalInfo(int minTime, int dist) {
		this.minTime = minTime;
		this.dist = dist;
	}

	/**
	 * A car without positions leaves the minimum at Integer.MAX_VALUE: no time to show.
	 */
	public boolean hasInfo() {
		return minTime != Integer.MAX_VALUE;
	}

	public int getMinTime() {
		return minTime;
	}
}
