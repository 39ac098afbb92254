/*
 * Reply to an order request, giving addresses, car data, ids and a PriceForRide.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.tp.network.cmds.PriceForRide;

/**
 * Declares public int result-code constants beside the MOEC field; these values are 0, 1, 2, 200,
 * 201, 300 and 666.
 */
public class MakeOrderResponse extends CtMessage {
	public static final int EC_OK = 0;
	public static final int EC_EXISTS = 200;
	public static final int EC_CAR = 1;
	public static final int EC_NO_CAR = 2;
	public static final int EC_WRONG_TIME = 201;
    public static final int EC_COMPANY_UNAVAILABLE = 666;
    public static final int EC_NO_POCKET_TAXI_PROFILE = 300;
	
	private static final long serialVersionUID = 5028435506772907802L;
	public Addr[] ADDR;
	public Addr ADDR_TO;
	public int MOEC;
	public String NOTES;
	public int ID;
	public String CAR;
	public String CAR_NR;
	public int SHARED_ID;
	public PriceForRide Price;
}
