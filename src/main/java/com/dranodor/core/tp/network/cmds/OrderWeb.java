/*
 * Serializable order summary whose id and times are plain strings, with a flag for cancelled
 * orders; FullOrderWeb extends it.
 */
package com.dranodor.core.tp.network.cmds;

import java.io.Serializable;

public class OrderWeb implements Serializable
{

	private static final long serialVersionUID = -6659886555363465040L;
	
	public String id;
    public String from;
    public String to;
    public String create_time;
    public boolean cancelled;
}
