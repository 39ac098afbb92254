/*
 * Asks to validate a card number for a brand, price and language, with CMD set to
 * CMD_VALIDATE_CARD.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class ValidateCardRequest extends CtMessage {
	private static final long serialVersionUID = -2065626004837607578L;

	public long BrandId;
	public String Language;
	public String CardNumber;
	public double Price;

	public ValidateCardRequest() {
		super();
		this.CMD = Cmd.CMD_VALIDATE_CARD;
	}
}
