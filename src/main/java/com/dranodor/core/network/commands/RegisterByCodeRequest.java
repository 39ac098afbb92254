/*
 * Starts code registration for the TEL number given, with CMD set to CMD_REGISTER_BY_CODE.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class RegisterByCodeRequest extends CtMessage{
	private static final long serialVersionUID = -5182378702797109061L;
	public String TEL;
	
	public RegisterByCodeRequest() {
		super();
		CMD = Cmd.CMD_REGISTER_BY_CODE;
	}
}
