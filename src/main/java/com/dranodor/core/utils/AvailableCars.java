/*
 * Tracks each company's count of available cars in a static table and answers whether a company
 * has any; a company never updated, or cleared, counts as having none.
 */
package com.dranodor.core.utils;

import java.util.Hashtable;
import java.util.Locale;

public class AvailableCars {
	
	// company id + available cars
	private static Hashtable<Integer, Integer> companyCars = new Hashtable<>();  
	
	public static synchronized void update(int cmpId, int availableCars) {
		
		Log.d("CARS", String.format(Locale.getDefault(), "update available cars with %d, %d", cmpId, availableCars));
		
		synchronized (companyCars) {
			companyCars.put(cmpId, availableCars);
		}
	}

	public static synchronized void clear() {
		Log.d("CARS", "CLEAR");
		
		synchronized (companyCars) {
			companyCars.clear();
		}
	}
	
	public static synchronized boolean hasAvailableCars(int cmpId) {
		
		synchronized (companyCars) {
			
			Integer cars = companyCars.get(cmpId);
			// Both a missing entry and a count of 0 give false; any other count, even a negative
			// one, gives true.
			return (cars != null && cars != 0);
		}
	}
}
