package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.structures.RSOrderSimple;

import java.util.ArrayList;

/**
 * Reply with the ride-sharing order list and an ErrorCode that can be turned into display text.
 */
public class GetRideSharingOrdersResponse extends CtMessage {
	private static final long serialVersionUID = 8494554355882382489L;

	public int ErrorCode;
	public ArrayList<RSOrderSimple> Orders;

	public boolean isSuccess() { return ErrorCode == 0; }

	/**
	 * Codes 0, 1 and 666 have their own resources. Any other code is prefixed to the generic text,
	 * so 9 yields "9 - " plus ec_common_xx.
	 */
	public String getStatus(Context context) {
		String status;
		switch (ErrorCode) {
			case 0:
				status = context.getString(R.string.ec_common_ok);
				break;
			case 1:
				status = context.getString(R.string.ec_rso_list_01);
				break;
			case 666:
				status = context.getString(R.string.ec_common_666);
				break;
			default:
				status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
				break;
		}
		return status;
	}
}
