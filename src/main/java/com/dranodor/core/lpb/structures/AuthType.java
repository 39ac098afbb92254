package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс для хранения данных после проведения аутентификации.
 * 
 *
 */
public class AuthType implements Serializable {

	protected String ApprovalCode;
	/**
	 * ActionCode is a boxed Integer and null until set. Compare it with equals, since == on
	 * Integer compares references and only values in -128..127 are reliably cached.
	 */
	protected Integer ActionCode;
	protected String Description;

	/**
	 * Gets the value of the approvalCode property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getApprovalCode() {
		return ApprovalCode;
	}

	/**
	 * Sets the value of the approvalCode property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setApprovalCode(String value) {
		this.ApprovalCode = value;
	}

	/**
	 * Gets the value of the actionCode property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getActionCode() {
		return ActionCode;
	}

	/**
	 * Sets the value of the actionCode property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setActionCode(Integer value) {
		this.ActionCode = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return Description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.Description = value;
	}
}
