/*
 * Order request with pickup addresses and positions, destination, payment details, discount and
 * notes; the constructor sets CMD_MKO.
 */
package com.dranodor.core.network.commands;

import com.dranodor.core.network.Cmd;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.PositionTrck;

/**
 * MakePostponedOrderRequest extends this class, so its constructor runs first and sets CMD_MKO
 * before the subclass overwrites it.
 */
public class MakeOrderRequest extends CtMessage {
	private static final long serialVersionUID = -999400385384895379L;
	public Addr[] ADDR;
	public Addr ADDR_TO;
	public PositionTrck POS_TO;
	public PositionTrck[] POS;
	public boolean IS_DISCOUNT;
	public int PaymentType;
	public String ClientCardNumber;
	public int ID;
	public boolean CELL;
	public String NOTES;
	
	public MakeOrderRequest() {
		super();
		this.CMD = Cmd.CMD_MKO;
	}
}
