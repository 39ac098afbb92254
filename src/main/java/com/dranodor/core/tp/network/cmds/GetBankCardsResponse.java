/*
 * Reply with a list of cards and an error code; isSuccess and getStatus both read only the error
 * code.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.lpb.structures.CardType;
import com.dranodor.core.network.commands.CtMessage;

import java.util.ArrayList;

public class GetBankCardsResponse extends CtMessage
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

			// For example, code 5 yields "5 - " followed by the generic ec_common_xx message.
			default:
				status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
				break;
		}

		return status;
	}

	private static final long	serialVersionUID	= -2109083238478250474L;
	
	/**
	 * Read this only after isSuccess; nothing in the class links the list to ErrorCode.
	 */
	public ArrayList<CardType> Cards;

	public int ErrorCode;

}
