/*
 * Reply to an order-details request carrying one order's data and an error code, which alone
 * decides isSuccess and the status text.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.structures.HistoryOrderData;

public class GetOrderResponse extends CtMessage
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
			// Codes 1 and 2 each have their own message; their wording lives in the string
			// resources.
			case 1:
				status = context.getString(R.string.get_order_01);
				break;
			case 2:
				status = context.getString(R.string.get_order_02);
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

	private static final long	serialVersionUID	= -1896912476017472590L;
	
	public int ErrorCode;
    /**
     * Only meaningful when isSuccess holds.
     */
    public HistoryOrderData Order;
}
