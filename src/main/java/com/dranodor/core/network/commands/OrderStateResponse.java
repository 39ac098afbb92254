/*
 * Order state reply carrying the OS and TTW integers.
 */
package com.dranodor.core.network.commands;

public class OrderStateResponse extends CtMessage {
	private static final long serialVersionUID = 8752256343272655370L;
	public int OS;
	public int TTW;
}
