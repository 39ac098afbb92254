/*
 * Telephone check message with no fields of its own; CMD is CMD_CHECK_TELEPHONE.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class CheckTelephoneRequest extends CtMessage {
	private static final long serialVersionUID = -5204925663160036401L;
	
	public CheckTelephoneRequest() {
		super();
		this.CMD = Cmd.CMD_CHECK_TELEPHONE;
	}
}
