package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;

/**
 * Reply to card validation, giving validity, card number, an error code and the server's error
 * text.
 */
public class ValidateCardResponse extends CtMessage {
	private static final long serialVersionUID = 8931302649082716559L;
	public int ErrorCode;
	public String Error;
	public boolean IsValid;
	public String CardNumber;

	public boolean isSuccess() {
		return ErrorCode == 0;
	}

	/**
	 * For code 0, the status is the server's Error string, which is returned unchanged even when
	 * null. Codes 1 and 666 map to resources, and any other code maps to ec_common_xx.
	 */
	public String getStatus(Context context) {
		String status;
		switch (ErrorCode) {
			case 0:
				status = Error;
				break;
			case 1:
				status = context.getString(R.string.ec_validate_card_01);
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
