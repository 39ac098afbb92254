/*
 * Reply mapping GUI element ids to string values for COMPANY_ID.
 */
package com.dranodor.core.network.commands;

import java.util.Hashtable;

public class GetGuiElementsResponse extends CtMessage {
	private static final long serialVersionUID = -1185925338607510840L;
	public int COMPANY_ID;
	public Hashtable<String, String> ELEMENTS;
}
