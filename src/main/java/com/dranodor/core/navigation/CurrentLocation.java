/*
 * Static holder shared by the navigation code for the last device location, the context other
 * classes read, and an optional manual location.
 */
package com.dranodor.core.navigation;

import android.content.Context;
import android.location.Location;

import com.dranodor.core.network.structures.Addr;
import com.google.android.gms.maps.model.LatLng;

public class CurrentLocation
{
	private static Location mCurrentLocation = null;
	public static Context context = null;
	private static boolean isManualLocation = false;
	private static Addr manualAddress = null;
	private static LatLng manualLocation = null;


	public static Location getCurrentLocation() {	return mCurrentLocation;	}

	public static void setCurrentLocation(Location loc)
	{
		mCurrentLocation = loc;
	}

	public static boolean isManualLocationMode() {
		return isManualLocation;
	}

	public static void setManualLocationMode(boolean mode) {
		isManualLocation = mode;
	}

	public static LatLng getManualLocation() {
		// Turning manual mode off hides the stored point without clearing it, so switching the
		// mode back on returns the old point.
		return  isManualLocation?	manualLocation: null;
	}

	public static void setManualLocation(LatLng loc) {
		// Storing a manual point also switches manual mode on.
		isManualLocation=true;
		manualLocation = loc;
	}
}
