/*
 * Serializable holder for one payment card: brand id, type and subtype names, number, owner and
 * expiration, all public fields set after the empty constructor.
 */
package com.dranodor.core.utils;

import java.io.Serializable;

public class ClientCard implements Serializable {
	private static final long serialVersionUID = -4832425867243921742L;

	public long BrandId;
	public String TypeName; //credit/ debit)
	public String SubTypeName; //VISA /ELECTRON/MASTERCARD/MAESTRO
	public String SubTypeDescription; //VISA Standard/Prepaid Maestro etc
	public String Number;
	public String Owner;
	public String Expiration;

	@SuppressWarnings("unused")
	public ClientCard() {}
}
