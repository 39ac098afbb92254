package com.dranodor.core.network.commands;

public class CancelOrderRequest extends CtMessage {
	private static final long serialVersionUID = 2200034311327197884L;

	public CancelOrderRequest() {
		super();
		// Command code 10; the message carries only the inherited CMD and IMEI.
		this.CMD = 10;
	}
}
