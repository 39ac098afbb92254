/*
 * Postponed order request that adds the DT string to every order field it inherits.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class MakePostponedOrderRequest extends MakeOrderRequest {
	private static final long serialVersionUID = 1970189913105696854L;
	public String DT;
	
	public MakePostponedOrderRequest() {
		super();
		// This replaces the CMD_MKO that the parent constructor has just set.
		CMD = Cmd.CMD_MKPO;
	}
}
