/*
 * Requests the ride-sharing order list around a latitude and longitude, with CMD set to
 * CMD_GET_RSO_LIST.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;

public class GetRideSharingOrdersRequest extends CtMessage {
	private static final long serialVersionUID = 7503805860812586080L;

	public double LAT;
	public double LON;

	public GetRideSharingOrdersRequest() {
		super();
		this.CMD = Cmd.CMD_GET_RSO_LIST;
	}
}
