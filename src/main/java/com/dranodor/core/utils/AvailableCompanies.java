/*
 * Tracks which companies are unavailable by storing only those, so an unknown company is available
 * by default and all are again after clear().
 */
package com.dranodor.core.utils;

import java.util.Hashtable;
import java.util.Locale;

public class AvailableCompanies {
	private static Hashtable<Integer, Boolean> companies = new Hashtable<>(); // cmpId+available
	
	public static synchronized void update(int cmpId, boolean isAvailable) {
		
		Log.d("CARS", String.format(Locale.getDefault(), "update company availability with %d, %b", cmpId, isAvailable));

		synchronized (companies) {
			// false stores an entry and true removes it, so the table only ever holds false
			// values.
			if (!isAvailable) {
				companies.put(cmpId, isAvailable);
			} else {
				if (companies.containsKey(cmpId)) {
					companies.remove(cmpId);
				}
			}
		}
	}

	public static synchronized void clear() {
		Log.d("CARS", "CLEAR");
		
		synchronized (companies) {
			companies.clear();
		}
	}
	
	public static synchronized boolean isAvailable(int cmpId) {
		synchronized (companies) {
			return companies.containsKey(cmpId) ? companies.get(cmpId) : true;
		}
	}
}
