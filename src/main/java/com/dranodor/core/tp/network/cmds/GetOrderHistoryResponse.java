/*
 * Reply to an order-history request holding short order entries; the error code drives both the
 * success test and the status text.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.structures.HistoryOrderShort;

import java.util.ArrayList;

public class GetOrderHistoryResponse extends CtMessage
{

	public boolean isSuccess()
    {
        return ErrorCode == 0;
    }

    /**
     * 0 and 666 map to fixed messages; any other code, such as 7, becomes "7 - " plus the generic
     * message.
     */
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
                status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
                break;
        }

        return status;
    }
	
	private static final long	serialVersionUID	= 654707201400234307L;
	
	public int ErrorCode;
    /**
     * Read only when isSuccess holds; nothing in this class fills or checks the list.
     */
    public ArrayList<HistoryOrderShort> Orders;
}
