/*
 * Request with no fields that asks for the order history using command code 23.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class GetOrderHistoryRequest extends CtMessage
{
	public GetOrderHistoryRequest()
	{
		CMD = TPCmd.CMD_TP_GET_ORDER_HISTORY;
	}
	
    private static final long serialVersionUID = 9025121959648909087L;
}
