package com.dranodor.core.payment;

/**
 * The AlfaBank payment page.
 */
public class AlfaBankConfig {
	public String UrlPayment;
}
