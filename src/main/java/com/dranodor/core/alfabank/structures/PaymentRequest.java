package com.dranodor.core.alfabank.structures;

/**
 * What the AlfaBank page is posted, as JSON in base64.
 */
public class PaymentRequest {
	public int summ;
	public long historyOrderId;
	public long sharedOrderId;
	public int sessionId;

	@Override
	public String toString() {
		return "summ=" + summ + " historyOrderId=" + historyOrderId + " sharedOrderId=" + sharedOrderId
				+ " sessionId=" + sessionId;
	}
}
