/*
 * Request message carrying one card description to register, tagged with the card-registration
 * command code.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.lpb.structures.CardType;
import com.dranodor.core.network.commands.CtMessage;

public class BankCardRegistrationRequest extends CtMessage
{

	public BankCardRegistrationRequest()
	{
		// Value 28 from TPCmd.
		CMD = TPCmd.CMD_BANK_CARD_REGISTRATION;
	}
	
	private static final long	serialVersionUID	= -593004693704706215L;

	public CardType Card;

}
