/*
 * Asks for GUI elements of one company by id list, with CMD set to CMD_GET_GUI_ELEMENTS.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import java.util.ArrayList;

public class GetGuiElementsRequest extends CtMessage {
	private static final long serialVersionUID = 1124265971768554080L;
	public int COMPANY_ID;
	public ArrayList<String> ELEMENT_IDS;
	
	public GetGuiElementsRequest() {
		super();
		CMD = Cmd.CMD_GET_GUI_ELEMENTS;
	}
}
