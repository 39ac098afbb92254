package com.dranodor.core.network.commands;

public class RegisterByCodeRequest extends CtMessage{
	private static final long serialVersionUID = -5182378702797109061L;
	public String TEL;
	
	public RegisterByCodeRequest() {
		super();
		// Command code 14; TEL stays null until the caller sets it.
		CMD = 14;
	}
}
