package com.dranodor.core.network.commands;

import com.dranodor.core.tp.network.cmds.TPCmd;

/**
 * Sends the chosen payment type and client card for an order; its CMD comes from TPCmd rather than
 * Cmd.
 */
public class NeedPaymentTypeRequest extends CtMessage{
	private static final long serialVersionUID = -4409815633830469588L;
	public int PaymentType;
	public String ClientCard;
	public long HistoryOrderId;
	public long SharedOrderId;

	public NeedPaymentTypeRequest() {
		super();
		CMD = TPCmd.CMD_NEED_PAYMENT_TYPE;
	}
}
