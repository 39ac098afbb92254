package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;

/**
 * Reply to creating a shared order, where ErrorCode 0 alone counts as success.
 */
public class MakeRideShareOrderResponse extends CtMessage {
	private static final long serialVersionUID = 2120307414472078831L;

	public int ErrorCode;

	public boolean isSuccess() { return ErrorCode == 0; }

	/**
	 * Codes 1–3 have ec_make_rso resources and 666 has the common one. Any other nonzero code
	 * returns ec_common_xx without the number.
	 */
	public String getStatus(Context context) {
		String status;
		switch (ErrorCode) {
			case 0:
				status = context.getString(R.string.ec_common_ok);
				break;
			case 1:
				status = context.getString(R.string.ec_make_rso_01);
				break;
			case 2:
				status = context.getString(R.string.ec_make_rso_02);
				break;
			case 3:
				status = context.getString(R.string.ec_make_rso_03);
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
