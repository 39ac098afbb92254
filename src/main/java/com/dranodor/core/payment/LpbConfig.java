package com.dranodor.core.payment;

/**
 * The LPB bank pages: payment and card token registration.
 */
public class LpbConfig extends BankPaymentConfig {
	public String UrlPayment;
	public String UrlToken;
}
