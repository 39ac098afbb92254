/*
 * Holds app-wide settings as mutable static fields: device and SIM identifiers, session and
 * program state, the selected company and its logo, ride-share limits and emulation values. The
 * selected company in appCompId picks the server address, port and registration numbers through
 * four getters. Any code can read or write these fields directly, so values set in one place are
 * seen everywhere. Calling clear only resets the identifiers.
 */
package com.dranodor.core.preferences;

import android.graphics.Bitmap;

import com.dranodor.core.companies.CompanyId;
import com.dranodor.core.network.structures.Addr;

public class XConfiguration {
	/**
	 * Per-company servers: COM and Faeton share a host, and all three share the port.
	 */
	private static final String COM_IP = "main-server.example";
	private static final int COM_PORT = 11140;

	private static final String TRAFFIC_IP = "alt-server.example";
	private static final int TRAFFIC_PORT = 11140;

	private static final String FAETON_IP = "main-server.example";
	private static final int FAETON_PORT = 11140;

	/**
	 * Faeton reuses Traffic's call number, and every company gets the same SMS number.
	 */
	private static final String COM_REG_CALL_NUM = "+37120000001";
	private static final String TRAFFIC_REG_CALL_NUM = "+74990000002";
	private static final String FAETON_REG_CALL_NUM = TRAFFIC_REG_CALL_NUM;
	private static final String COM_REG_SMS_NUM = "+37120000003";
	private static final String TRAFFIC_REG_SMS_NUM = COM_REG_SMS_NUM;
	private static final String FAETON_REG_SMS_NUM = COM_REG_SMS_NUM;
	
	public static boolean SELF_TEST = false;
	
	public static String PROTOCOL_VERSION = "3.0";
	public static String LICENSE_URL;
	public static boolean IS_DEBUGGABLE = false;
	public static String IMEI = "";
	public static String SIMSN = "";
	public static String IMSI = "";

	public static String PUSH_URL;

	public static Addr currentAddress = null;
	public static int RSO_MAX_SEAT_COUNT;
	public static int RSO_DELAY;
	/**
	 * Shared session state with no locking; writers and readers must agree on the thread.
	 */
	public static int sessId = 0;
	public static byte PROGRAM_STATE = 0;
	public static boolean SHOW_ONE = true;
	public static boolean CONFIRM = true;
	public static boolean REG_IN_PROGRESS = false;
	/**
	 * Chooses the branch in every getter below; 0 and any unlisted id fall through to COM.
	 */
	public static int appCompId = 0;
	public static Bitmap appCustomLogo = null;
	
	public static String SCREEN_SUFFIX = "";
	
	/**
	 * The EMULATED_ values below are kept apart from IMEI, IMSI and SIMSN, which clear resets.
	 */
	public static boolean IS_EMULATED = false;
	public static String EMULATED_IMEI = "350000000000000";
	public static String EMULATED_IMSI = "247010000000000";
	public static String EMULATED_SIMSN = "8937100000000000000";
	public static String EMULATED_MCC = "247";
	
	/**
	 * Faeton and Traffic get their own endpoint; any other appCompId, including the default 0,
	 * uses the COM one. The four getters follow the same mapping, so a new company must be added
	 * to each. The system properties dispatch.host and dispatch.port, when set, replace the
	 * mapped address and port.
	 */
	public static String getIpAddress() {
		String host = COM_IP;
		if (appCompId == CompanyId.FAETON)
			host = FAETON_IP;
		else if (appCompId == CompanyId.TRAFFIC)
			host = TRAFFIC_IP;
		return System.getProperty("dispatch.host", host);
	}
	
	public static int getPort() {
		int port = COM_PORT;
		if (appCompId == CompanyId.FAETON)
			port = FAETON_PORT;
		else if (appCompId == CompanyId.TRAFFIC)
			port = TRAFFIC_PORT;
		// Integer.getInteger also falls back to the mapped port when the property is set but is
		// not a valid integer.
		return Integer.getInteger("dispatch.port", port);
	}
	
	/**
	 * Unlike the endpoint getters, no system property can change the registration numbers.
	 */
	public static String getRegCallNumber() {
		String num = COM_REG_CALL_NUM;
		if (appCompId == CompanyId.FAETON)
			num = FAETON_REG_CALL_NUM;
		else if (appCompId == CompanyId.TRAFFIC)
			num = TRAFFIC_REG_CALL_NUM;
		return num;
	}
	
	public static String getRegSmsNumber() {
		String num = COM_REG_SMS_NUM;
		if (appCompId == CompanyId.FAETON)
			num = FAETON_REG_SMS_NUM;
		else if (appCompId == CompanyId.TRAFFIC)
			num = TRAFFIC_REG_SMS_NUM;
		return num;
	}
	
	/**
	 * Resets only the three identifiers to empty; session, company and all other settings keep
	 * their values.
	 */
	public static void clear() {
		IMEI = "";
		SIMSN = "";
		IMSI = "";
	}
}
