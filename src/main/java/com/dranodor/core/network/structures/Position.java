/*
 * Holds one car position with integer coordinates, heading, time and distance, and splits the car
 * identifier into two numbers. Both getters parse the same CAR_ID text and return -1 when parsing
 * fails.
 */
package com.dranodor.core.network.structures;

import com.dranodor.core.utils.Log;

import java.io.Serializable;

public class Position implements Serializable{
	private static final long serialVersionUID = -5911997662259275217L;
	private final String TAG = Position.class.getSimpleName();
	/**
	 * Integer coordinates scaled by a million; PositionTrck divides them back into degrees.
	 */
	public int LAT;
	public int LON;
	public String CAR_ID;
	public int HEADING;
	public long TIME;
	public long DIST;
	
	public Position(int lat, int lon) {
		LAT = lat;
		LON = lon;
	}
	
	/**
	 * CAR_ID must be non-null and have the form "<company>_<car>"; for example "12_345" gives 12
	 * here and 345 from getCarId.
	 */
	public int getCarCompanyId() {
		int id = -1;
		int index = CAR_ID.indexOf('_');
		if (index != -1) {
			try {
				id = Integer.parseInt(CAR_ID.substring(0,index));
			} catch (NumberFormatException e) {
				Log.e(TAG, "cannot convert car company id to int", e);
			}
		}
		return id;
	}

	public int getCarId() {
		int id = -1;
		int index = CAR_ID.indexOf('_');
		if (index != -1) {
			try {
				// Takes everything after the first underscore, so "12_3_4" tries to parse "3_4"
				// and gives -1.
				id = Integer.parseInt(CAR_ID.substring(index+1));
			} catch (NumberFormatException e) {
				Log.e(TAG, "cannot convert car id to int", e);
			}
		}
		return id;
	}
}
