/*
 * Reply to a client-card query: an error code, read by isSuccess and getStatus, and a table of
 * card lists keyed by a long value.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.utils.ClientCard;

import java.util.ArrayList;
import java.util.Hashtable;

public class GetClientCardsResponse extends CtMessage
{

	public boolean isSuccess()
    {
        return ErrorCode == 0;
    }

    public String getStatus(Context context)
    {
        String status;

        switch (ErrorCode)
        {
            case 0:
                status = context.getString(R.string.ec_common_ok);
                break;

            // Code 1 has its own message; every other non-zero code except 666 falls to the
            // generic text.
            case 1:
                status = context.getString(R.string.get_client_cards_01);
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
	
	private static final long	serialVersionUID	= -7772857324819463702L;
	
	public int ErrorCode;
	/**
	 * Each key maps to a whole list, so one key can yield several cards; Hashtable rejects null
	 * keys and values.
	 */
	public Hashtable<Long, ArrayList<ClientCard>> Cards;
}
