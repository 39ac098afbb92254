/*
 * Extends the basic order record with company, pickup time, plate, taxi and who-cancelled text
 * fields.
 */
package com.dranodor.core.tp.network.cmds;

public class FullOrderWeb extends OrderWeb
{
	private static final long serialVersionUID = 8043537902670899818L;
	
	public String company;
	public String pickup_time;
	public String plate;
	public String taxi;
	public String cancelled_by;
}
