package com.dranodor.core.payment;

/**
 * The bank card payment settings of the profile; each bank's config extends it.
 */
public class BankPaymentConfig {
}
