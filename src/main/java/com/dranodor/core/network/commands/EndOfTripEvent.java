/*
 * Event data sent at trip end, giving order ids, brand, route ends, price, currency and payment
 * type.
 */
package com.dranodor.core.network.commands;

public class EndOfTripEvent extends CtMessage{
	private static final long serialVersionUID = 2228371001303145745L;
	public long HistoryOrderId;
	public long SharedOrderId;
	public long BrandId;
	public String Currency;
	public String From;
	public String To;
	public double Price;
	public int PaymentType;
	public long OrderId;
}
