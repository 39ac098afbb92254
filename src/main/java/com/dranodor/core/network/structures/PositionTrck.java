/*
 * Track point in plain double degrees, built from raw doubles, from a Position or from a Maps
 * LatLng. None of the constructors sets HEADING, so it stays 0 unless set later.
 */
package com.dranodor.core.network.structures;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PositionTrck implements Serializable{
	private static final long serialVersionUID = 4115610746035043478L;
	public double LAT;
	public double LON;
	public int HEADING;
	
	public PositionTrck(double lat, double lon) {
		LAT = lat;
		LON = lon;
	}
	
	public PositionTrck(Position p) {
		// The .0 keeps the division in floating point; 56950000 becomes 56.95. The Position's
		// heading is not copied.
		LAT = p.LAT / 1000000.0;
		LON = p.LON / 1000000.0;
	}
	
	public PositionTrck(LatLng loc) {
		LAT = loc.latitude;
		LON = loc.longitude;
	}
}
