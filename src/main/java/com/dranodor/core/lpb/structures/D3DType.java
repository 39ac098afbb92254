package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс содержит данные территориально разделённого платежа, включая данные
 * авторизации 3D-Secure. В ответах связного сообщения, содержит данные, которые
 * необходимо отправить на сервер.
 * 
 *
 */
public class D3DType implements Serializable {

	/**
	 * All 3-D Secure values are kept as strings exactly as set; nothing here parses
	 * TransactionDate or checks Enrolled and Status against allowed values.
	 */
	protected String XID;
	protected String TransactionDate;
	protected String Enrolled;
	protected String Status;
	protected String Cavv;
	protected String Eci;
	/**
	 * setACS stores the given ACSType reference, not a copy, so later changes to that object show
	 * through getACS.
	 */
	protected ACSType Acs;

	/**
	 * Gets the value of the XID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getXID() {
		return XID;
	}

	/**
	 * Sets the value of the XID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setXID(String value) {
		this.XID = value;
	}

	/**
	 * Gets the value of the transactionDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTransactionDate() {
		return TransactionDate;
	}

	/**
	 * Sets the value of the transactionDate property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTransactionDate(String value) {
		this.TransactionDate = value;
	}

	/**
	 * Gets the value of the enrolled property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEnrolled() {
		return Enrolled;
	}

	/**
	 * Sets the value of the enrolled property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEnrolled(String value) {
		this.Enrolled = value;
	}

	/**
	 * Gets the value of the status property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStatus() {
		return Status;
	}

	/**
	 * Sets the value of the status property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStatus(String value) {
		this.Status = value;
	}

	/**
	 * Gets the value of the cavv property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCAVV() {
		// The accessors are spelled getCAVV and getECI while the fields are Cavv and Eci. Code
		// that maps properties by accessor name must use the upper-case spelling.
		return Cavv;
	}

	/**
	 * Sets the value of the cavv property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCAVV(String value) {
		this.Cavv = value;
	}

	/**
	 * Gets the value of the eci property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getECI() {
		return Eci;
	}

	/**
	 * Sets the value of the eci property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setECI(String value) {
		this.Eci = value;
	}

	/**
	 * Gets the value of the acs property.
	 * 
	 * @return possible object is {@link ACSType }
	 * 
	 */
	public ACSType getACS() {
		return Acs;
	}

	/**
	 * Sets the value of the acs property.
	 * 
	 * @param value
	 *            allowed object is {@link ACSType }
	 * 
	 */
	public void setACS(ACSType value) {
		this.Acs = value;
	}
}
