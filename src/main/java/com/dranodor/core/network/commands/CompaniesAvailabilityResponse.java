/*
 * Reply stating availability and the list of company ids it applies to.
 */
package com.dranodor.core.network.commands;

import java.util.ArrayList;

public class CompaniesAvailabilityResponse extends CtMessage {
	private static final long serialVersionUID = 7789880699525691403L;
	public boolean AVAILABLE;
	public ArrayList<Integer> CMP_IDS;
}
