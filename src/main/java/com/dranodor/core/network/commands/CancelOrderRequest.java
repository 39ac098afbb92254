/*
 * Order cancellation message that carries only the base fields, with CMD set to CMD_CANCEL_ORDER.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class CancelOrderRequest extends CtMessage {
	private static final long serialVersionUID = 2200034311327197884L;

	public CancelOrderRequest() {
		super();
		this.CMD = Cmd.CMD_CANCEL_ORDER;
	}
}
