package com.dranodor.core.network.commands;

public class LeaveRideShareOrderRequest extends CtMessage {
	private static final long serialVersionUID = 866584458203048842L;

	public long SessionId;
	public long OrderSharedId;
	public boolean ByDriver = false;

	public LeaveRideShareOrderRequest() {
		super();
		// Command code 55; ByDriver stays false unless the caller sets it.
		this.CMD = 55;
	}
}
