/*
 * Request to rate an order: an order id, a flag for the current order and the rating value, sent
 * as command 25.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class SetRatingRequest extends CtMessage
{

	public SetRatingRequest()
	{
		CMD = TPCmd.CMD_TP_SET_RATING;
	}
	
	private static final long	serialVersionUID	= -3144381806950566242L;
	
	public long HistoricalOrderId;
	public boolean isCurrentOrder;
	
	public int Rating;

}
