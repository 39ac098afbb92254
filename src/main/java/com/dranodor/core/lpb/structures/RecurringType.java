package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс описывает регулярные платежи клиента. Этот тип платежей используется
 * для платежей со списком ID, а также передаёт информацию о частоте и датах
 * перионического платежа. Период платежа задается в месецах, дата начала
 * платежей является датой регистрации плательщика.
 * 
 *
 */
public class RecurringType implements Serializable {

	protected Integer ID;
	/**
	 * Frequency is a boxed Integer and null until set. Per the class description the period is
	 * counted in months, and with no bound checked here, zero or negative values pass through.
	 */
	protected Integer Frequency;
	/**
	 * EndDate is a string with no format check.
	 */
	protected String EndDate;

	/**
	 * Gets the value of the ID property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getID() {
		return ID;
	}

	/**
	 * Sets the value of the ID property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setID(Integer value) {
		this.ID = value;
	}

	/**
	 * Gets the value of the frequency property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getFrequency() {
		return Frequency;
	}

	/**
	 * Sets the value of the frequency property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setFrequency(Integer value) {
		this.Frequency = value;
	}

	/**
	 * Gets the value of the endDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEndDate() {
		return EndDate;
	}

	/**
	 * Sets the value of the endDate property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEndDate(String value) {
		this.EndDate = value;
	}

}
