/*
 * Request for one order's details, identified by OrderId and tagged with command code 24.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class GetOrderRequest extends CtMessage
{

	public GetOrderRequest()
	{
		CMD = TPCmd.CMD_TP_GET_ORDER_DETAILS;
	}
	
	private static final long	serialVersionUID	= -5875769608957932217L;
	
	public long OrderId;

}
