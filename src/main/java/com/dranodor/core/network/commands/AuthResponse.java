/*
 * Holds the server's reply to authentication: the AEC result with its three code constants,
 * company list and version and URL settings. It also turns a failure code into display text.
 */
package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.structures.Cmps;

public class AuthResponse extends CtMessage {
	public static final int EC_OK = 0;
	public static final int EC_DTMF = 1;
	public static final int EC_FAIL = 2;
	
	private static final long serialVersionUID = 2122902775008930649L;
	public int AEC;
	public String DTMF;
	public int SSID;
	public double RSO_DELAY;
	public int RSO_MAX_SEAT_COUNT;
	public boolean SHOW_ALL_CARS;
	public Cmps[] CMPS;
	public String MCC;
	public long DEFAULT_CMP_ID;
	public String CVER;
	public String ANDROID_VER;
	public String APPLE_VER;
	public String PUSH_URL;
	public String LICENSE_URL;
    public int AEC_FAIL_CODE;

    /**
     * Reads AEC_FAIL_CODE, not AEC. Codes 0–5 and 666 each map to their own aec_err resource. Any
     * other code gets its number prefixed to the generic text, so 7 gives "7 - " plus aec_err_xx.
     */
    public String getFailStatus(Context context) {
        String status;
        switch (AEC_FAIL_CODE) {
            case 0:
                status = context.getString(R.string.aec_err_00);
                break;
            case 1:
                status = context.getString(R.string.aec_err_01);
                break;
            case 2:
                status = context.getString(R.string.aec_err_02);
                break;
            case 3:
                status = context.getString(R.string.aec_err_03);
                break;
            case 4:
                status = context.getString(R.string.aec_err_04);
                break;
            case 5:
                status = context.getString(R.string.aec_err_05);
                break;
            case 666:
                status = context.getString(R.string.aec_err_666);
                break;
            default:
                status = AEC_FAIL_CODE + " - " + context.getString(R.string.aec_err_xx);
                break;
        }
        return status;
    }
}
