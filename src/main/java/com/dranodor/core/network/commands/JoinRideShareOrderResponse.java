package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;

/**
 * Reply to joining a shared order, where only ErrorCode 0 counts as success and getStatus gives
 * text for the code.
 */
public class JoinRideShareOrderResponse extends CtMessage {
	private static final long serialVersionUID = -4514937311161422408L;

	public int ErrorCode;

	public boolean isSuccess() { return ErrorCode == 0; }

	/**
	 * Codes 1 through 6 map to ec_join_rso resources, and 0 and 666 map to common ones. Unlike the
	 * ride list reply, unmapped codes get the generic text with no number, so 7 yields
	 * ec_common_xx alone.
	 */
	public String getStatus(Context context) {
		String status;
		switch (ErrorCode) {
			case 0:
				status = context.getString(R.string.ec_common_ok);
				break;
			case 1:
				status = context.getString(R.string.ec_join_rso_01);
				break;
			case 2:
				status = context.getString(R.string.ec_join_rso_02);
				break;
			case 3:
				status = context.getString(R.string.ec_join_rso_03);
				break;
			case 4:
				status = context.getString(R.string.ec_join_rso_04);
				break;
			case 5:
				status = context.getString(R.string.ec_join_rso_05);
				break;
			case 6:
				status = context.getString(R.string.ec_join_rso_06);
				break;
			case 666:
				status = context.getString(R.string.ec_common_666);
				break;
			default:
				status = context.getString(R.string.ec_common_xx);
				break;
		}
		return status;
	}
}
