/*
 * Returns the network's mobile country code: "0" without a context, a configured value when
 * emulated, otherwise the first three characters of the operator code.
 */
package com.dranodor.core.navigation;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dranodor.core.preferences.XConfiguration;

public class CellNavigation
{
	private final static String TAG = "CellNavigation";

    private static TelephonyManager telephonyManager = null;

	public static String getNetMCC()
	{
    	String cellMCC = "0";
    	Context context = CurrentLocation.context;
		if (context != null ) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (!XConfiguration.IS_EMULATED) {
				cellMCC = "247";
				// An operator code shorter than three characters leaves the fallback "247" in
				// place.
				try {cellMCC = telephonyManager.getNetworkOperator().substring(0, 3); } catch (IndexOutOfBoundsException ignored) {}

			} else
				cellMCC = XConfiguration.EMULATED_MCC;
		}
		return cellMCC;
	}
}
