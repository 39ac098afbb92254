/*
 * Serialises request objects to JSON with Gson and sends the text through ConnectionService,
 * wrapped by Command.makeSndCommand. Every public method ends in sendCmd, and each builds its own
 * Gson, so nothing is shared between calls.
 */
package com.dranodor.core.tp.network;

import com.dranodor.core.network.Command;
import com.dranodor.core.network.ConnectionService;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.tp.network.cmds.ChangeProfileRequest;
import com.dranodor.core.tp.network.cmds.GetProfileRequest;
import com.google.gson.Gson;

public class TPCommandMaker {

	public static void GET_PROFILE() {
		GetProfileRequest cmd = new GetProfileRequest();
		Gson gson = new Gson();
		String strCmd = gson.toJson(cmd);
		sendCmd(strCmd);
	}

	/**
	 * The caller fills the request; it is sent as given.
	 */
	public static void CHANGE_PROFILE(ChangeProfileRequest cmd) {
		Gson gson = new Gson();
		String strCmd = gson.toJson(cmd);
		sendCmd(strCmd);
	}
	
	public static void sendTPCommand(CtMessage cmd) {
		Gson gson = new Gson();
		String strCmd = gson.toJson(cmd);
		sendCmd(strCmd);
	}

	/**
	 * Single exit point, so a change to the framing applies to every sender.
	 */
	private static void sendCmd(String strCmd) {
		ConnectionService.sendCmd(Command.makeSndCommand(strCmd));
	}

}
