package com.dranodor.core.alfabank.structures;

/**
 * The AlfaBank page's answer on a payment.
 */
public class AlfaBankOrderStatus {
	public String ErrorMessage;
}
