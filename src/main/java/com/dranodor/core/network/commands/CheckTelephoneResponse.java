/*
 * Reply to the telephone check, carrying DTMF text and the IS_TEL flag.
 */
package com.dranodor.core.network.commands;

public class CheckTelephoneResponse extends CtMessage {
	private static final long serialVersionUID = 2116470881014330378L;
	public String DTMF;
	public boolean IS_TEL;
}
