/*
 * Sends the DTMF code that accepts a code registration; CMD is CMD_ACCEPT_REGISTER_BY_CODE.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class RegisterByCodeAcceptRequest extends CtMessage{
	private static final long serialVersionUID = 5405593842990350492L;
	public String DTMF;
	
	public RegisterByCodeAcceptRequest() {
		super();
		CMD = Cmd.CMD_ACCEPT_REGISTER_BY_CODE;
	}
}
