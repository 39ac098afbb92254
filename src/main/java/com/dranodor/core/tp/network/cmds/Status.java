/*
 * Plain serializable pair of a numeric error code and its message text.
 */
package com.dranodor.core.tp.network.cmds;

import java.io.Serializable;

public class Status implements Serializable
{

	private static final long	serialVersionUID	= -23917262839884424L;
	
	public int ErrorCode;

	public String ErrorMessage;
}
