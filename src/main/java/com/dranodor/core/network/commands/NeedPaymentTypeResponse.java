/*
 * Reply telling whether the payment was applied, exposed through isPaymentApplied.
 */
package com.dranodor.core.network.commands;

public class NeedPaymentTypeResponse extends CtMessage {
	public boolean PaymentApplyed;

	public boolean isPaymentApplied() { return PaymentApplyed; }
}
