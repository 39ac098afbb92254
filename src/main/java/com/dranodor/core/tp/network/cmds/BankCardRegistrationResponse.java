/*
 * Reply to a card registration carrying only an error code, from which both the success test and
 * the localized status text are derived.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;

public class BankCardRegistrationResponse extends CtMessage
{

	public boolean isSuccess()
	{
		return (ErrorCode == 0);
	}

	public String getStatus(Context context)
	{
		String status;

		switch (ErrorCode)
		{
			case 0:
				status = context.getString(R.string.ec_common_ok);
				break;

			case 666:
				status = context.getString(R.string.ec_common_666);
				break;

			default:
				// Any code other than 0 or 666, e.g. 5, becomes "5 - " followed by the generic
				// ec_common_xx text.
				status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
				break;
		}

		return status;
	}

	private static final long	serialVersionUID	= 5858193248428364484L;

	public int ErrorCode;

}
