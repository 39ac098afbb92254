/*
 * Field-less request asking for the bank card list; only its command code, 29, is set.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class GetBankCardsRequest extends CtMessage
{

	public GetBankCardsRequest()
	{
		CMD = TPCmd.CMD_BANK_CARD_LIST;
	}
	
	private static final long	serialVersionUID	= -8902134428378357579L;

}
