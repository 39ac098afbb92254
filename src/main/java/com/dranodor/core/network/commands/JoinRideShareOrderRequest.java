/*
 * Join request for a shared order, giving seats and payment type plus card number; CMD is
 * CMD_JOIN_RSO.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class JoinRideShareOrderRequest extends CtMessage {
	private static final long serialVersionUID = -4510499501699263052L;

	public long OrderSharedId;
	public int SeatCount;
	public int PaymentType;
	public String ClientCardNumber;

	public JoinRideShareOrderRequest() {
		super();
		this.CMD = Cmd.CMD_JOIN_RSO;
	}
}
