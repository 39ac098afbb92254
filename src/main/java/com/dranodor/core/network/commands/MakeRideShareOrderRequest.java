/*
 * Creates a shared order from an RSOrderSimple with seats and payment details; CMD is
 * CMD_MAKE_RSO.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.RSOrderSimple;

public class MakeRideShareOrderRequest extends CtMessage {
	private static final long serialVersionUID = -7583573473321260852L;

	public RSOrderSimple Order;
	public int SeatCount;
	public int PaymentType;
	public String ClientCardNumber;
	
	public MakeRideShareOrderRequest() {
		super();
		this.CMD = Cmd.CMD_MAKE_RSO;
	}
}
