/*
 * Leave request for a shared order by session and order id; ByDriver defaults to false and CMD is
 * CMD_LEAVE_RSO.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class LeaveRideShareOrderRequest extends CtMessage {
	private static final long serialVersionUID = 866584458203048842L;

	public long SessionId;
	public long OrderSharedId;
	public boolean ByDriver = false;

	public LeaveRideShareOrderRequest() {
		super();
		this.CMD = Cmd.CMD_LEAVE_RSO;
	}
}
