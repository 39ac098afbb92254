/*
 * Builds the authentication message, with CMD preset to CMD_AUTH; the caller fills the public
 * fields before sending.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.PositionTrck;

public class AuthRequest extends CtMessage {
	private static final long serialVersionUID = 3176835266470293494L;
	public String IMSI;
	public String SIMSN;
	public PositionTrck POS;
	public int CMPID;
	public String MCC;
	public String CVER;
    public String PVER;
	
	public AuthRequest() {
		super();
		this.CMD = Cmd.CMD_AUTH;
	}
}
