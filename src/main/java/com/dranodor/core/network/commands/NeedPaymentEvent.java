/*
 * Payment event from the server, giving order ids, currency with its code, rating, route ends,
 * price and payment type.
 */
package com.dranodor.core.network.commands;

public class NeedPaymentEvent extends CtMessage{
	private static final long serialVersionUID = -4528884003374128429L;
	public long HistoryOrderId;
	public long SharedOrderId;
	public String Currency;
    public String CurrencyCode;
	public int OrderRating;
	public int PaymentType;
	public String From;
	public String To;
	public double Price;

}
