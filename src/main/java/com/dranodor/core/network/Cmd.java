/*
 * Holds the numeric command codes and the short field-name strings for messages exchanged with the
 * server, which CommandHandler uses when it builds requests; nothing here has behaviour or state.
 */
package com.dranodor.core.network;

public class Cmd {

	/**
	 * Codes 0x0 through 0xF run without gaps, one per request type, and every value in this class
	 * must stay distinct because each one identifies a single command.
	 */
	public final static int CMD_HELL0 = 0x0;
	public final static int CMD_AUTH = 0x1; //auth
	public final static int CMD_TRACK = 0x2; // tracking request
	public final static int CMD_MKO = 0x3; //make order
	public final static int CMD_MKPO = 0x4; //make pre-order
	public final static int CMD_OS = 0x5; //request order status
	public final static int CMD_CAR_TRACK = 0x6; //car tracking
	public final static int CMD_LA = 0x7; //location adjustment
	public final static int CMD_GET_CELL = 0x8;
	public final static int CMD_CHECK_TELEPHONE = 0x9;
	public final static int CMD_CANCEL_ORDER = 0xA; //cancel current order
	public final static int CMD_GET_GUI_ELEMENTS = 0xB; //get gui elements
	public final static int CMD_COMP_AVAILABILITY = 0xC; //check if there are available drivers near selected company
	public final static int CMD_GET_NEAREST_ADDRESS = 0xD;
	public final static int CMD_REGISTER_BY_CODE = 0xE; //register order by code
	public final static int CMD_ACCEPT_REGISTER_BY_CODE = 0xF; //accept register order by code

	/**
	 * These two are decimal literals, unlike the codes around them: 31 is 0x1F and 32 is 0x20, so
	 * they leave a gap after 0xF.
	 */
	public final static int CMD_VALIDATE_CARD = 31;
	public final static int CMD_END_OF_TRIP = 32;

	/**
	 * These are hex again: 0x34 is 52 decimal, so this block covers 52 to 55 and does not follow
	 * on from 31 and 32; read the literals as hex when comparing them with codes logged in
	 * decimal.
	 */
	public final static int CMD_GET_RSO_LIST = 0x34;
	public final static int CMD_MAKE_RSO = 0x35;
	public final static int CMD_JOIN_RSO = 0x36;
	public final static int CMD_LEAVE_RSO = 0x37;

	/**
	 * Field names used in message payloads, for example CommandHandler.TRACK stores CMD_TRACK
	 * under KEY_CMD; changing a string changes what is sent on the wire.
	 */
	public static final String KEY_CMD = "CMD";
	public static final String KEY_IMEI = "IMEI";
	public static final String KEY_IMSI = "IMSI";
	public static final String KEY_SIMSN = "SIMSN";
	public static final String KEY_LAT = "LAT";
	public static final String KEY_LON = "LON";
	public static final String KEY_DATETIME = "DT";
	public static final String KEY_ID = "ID";
	public static final String KEY_MCC = "MCC";
	public static final String KEY_MNC = "MNC";
	public static final String KEY_LAC = "LAC";
	public static final String KEY_CELL_ID = "CLID";
	public static final String KEY_CVER = "CVER";
	public static final String KEY_PVER = "PVER";
	public static final String KEY_SESS_ID = "SSID";
	public static final String KEY_TRACK = "TRCK";
	public static final String KEY_CELL = "CELL";
	public static final String KEY_DTMF = "DTMF";
	public static final String KEY_TIME_TO_WAIT = "TTW";
	public static final String KEY_ADDR = "ADDR";

	public static final String KEY_NOTES = "NOTES";
	public static final String KEY_CAR = "CAR";
	public static final String KEY_NAME = "NAME";
	public static final String KEY_POS = "POS";
	public static final String KEY_IDS = "IDS";
	public static final String KEY_OS = "OS";
	public static final String KEY_AHM = "AHM";
	public static final String KEY_COMPANIES = "CMPS";
	public static final String KEY_ACTY = "ACTY";
	public static final String KEY_AEC = "AEC";
	public static final String KEY_ASTR = "ASTR";
	public static final String KEY_MOEC = "MOEC";
	public static final String KEY_CMPID = "CMPID";


}
