package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;

/**
 * Reply to leaving a shared order, with only ErrorCode 0 counting as success.
 */
public class LeaveRideShareOrderResponse extends CtMessage {
	private static final long serialVersionUID = 3506683696928100934L;
	public int ErrorCode;

	public boolean isSuccess() { return ErrorCode == 0; }

	/**
	 * Code 2 has no case of its own, so it falls to the generic ec_common_xx text, as any other
	 * unmapped code does, with no number shown.
	 */
	public String getStatus(Context context) {
		String status;
		switch (ErrorCode) {
			case 0:
				status = context.getString(R.string.ec_common_ok);
				break;
			case 1:
				status = context.getString(R.string.ec_leave_rso_01);
				break;
			case 3:
				status = context.getString(R.string.ec_leave_rso_03);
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
