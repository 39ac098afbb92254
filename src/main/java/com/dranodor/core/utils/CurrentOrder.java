/*
 * Holds the order being placed or tracked as static fields shared app-wide: addresses, manual map
 * points, company and state, car details, notes, time, payment and discount flags, and the Rso
 * values. clear() resets every field between orders, and getOrderTime reformats the stored time
 * for display.
 */
package com.dranodor.core.utils;

import com.dranodor.core.network.structures.Addr;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CurrentOrder {
	
	// location from
	public static Addr addressFrom = null;
	
	// location to
	public static Addr addressTo = null;	
	
	// location for "show on map" by selecting "Manual" on choose address
	public static LatLng manualLocation = null;
	public static LatLng manualDestination = null;

	/**
	 * No initializer, so 0 until clear() first runs; clear() then sets -1 for this and orderState.
	 */
	public static int companyId;
	public static int orderState;

	// some info for UI
	public static String company = "";
	public static String motto = "";
	
	// state description 
	public static String state = "";
	
	public static String car = "";
	public static String carNum = "";
	public static String carType = "";
	
	public static String notes = "";
	
	// order time, "yyyy-MM-dd HH:mm:ss"
	public static String time = "";

	public static String clientCard = ""; // card for pay
	public static int paymentMethod = 0;

	public static boolean isDiscountUsed = false;

	public static boolean isRso = false;
	public static int RsOrderId = 0;
	public static int rsoSlots = 0;

	public static void clear() {

		Log.d(CurrentOrder.class.getSimpleName(), "clear()");

		addressFrom = null;
		addressTo = null;

		manualLocation = null;
		manualDestination = null;

		companyId = -1;
		orderState = -1;
		
		state = "";

		car = "";
		carNum = "";
		carType = "";
		
		company = "";
		motto = "";

		notes = "";
		
		time = "";

		isDiscountUsed = false;
		isRso = false;
		RsOrderId = 0;
		rsoSlots = 0;

		clientCard = "";
		paymentMethod = 0;
	}

	/**
	 * Drops the seconds by parsing time with the stored pattern and formatting without them, so a
	 * value ending 14:05:37 comes out ending 14:05.
	 */
	public static String getOrderTime() {
		SimpleDateFormat in_df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat out_df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		
		String s;
		
		try {
			Date date = in_df.parse(time);
			s = out_df.format(date);
		} catch (ParseException e) {
			Log.e("CURRENT_ORDER", "cannot parse date", e);
			s = time;
		}
		
		return s;
	}
}
