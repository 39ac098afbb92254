package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс используется для хранения контроля повторяющихся платежей с помощью
 * абстрактного списка. Платёж прекращается при наступлении одного из условий:
 * –дата конечного платежа была закончена; –при регистрации плательщика был
 * указан лимит; –вручную повторяющийся платёж был остановлен администратором;
 * –либо клиент удалил свои данные плательщика из своей учетной записи.
 * 
 *
 */
public class PaymentType implements Serializable {

	/**
	 * ID, State and Mode are boxed Integers, each null until set. The code values they may carry
	 * are neither defined nor checked in this class.
	 */
	protected Integer ID;
	protected Integer State;
	protected Integer Mode;
	/**
	 * Descriptor is a free string stored as given.
	 */
	protected String Descriptor;
	/**
	 * StartDate and LastDate are strings kept as given. No date format is parsed or checked here,
	 * so comparing them as dates needs parsing by the caller.
	 */
	protected String StartDate;
	protected String LastDate;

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
	 * Gets the value of the state property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getState() {
		return State;
	}

	/**
	 * Sets the value of the state property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setState(Integer value) {
		this.State = value;
	}

	/**
	 * Gets the value of the mode property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getMode() {
		return Mode;
	}

	/**
	 * Sets the value of the mode property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setMode(Integer value) {
		this.Mode = value;
	}

	/**
	 * Gets the value of the startDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStartDate() {
		return StartDate;
	}

	/**
	 * Sets the value of the startDate property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStartDate(String value) {
		this.StartDate = value;
	}

	/**
	 * Gets the value of the lastDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLastDate() {
		return LastDate;
	}

	/**
	 * Sets the value of the lastDate property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLastDate(String value) {
		this.LastDate = value;
	}

	/**
	 * Gets the value of the descriptor property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescriptor() {
		return Descriptor;
	}

	/**
	 * Sets the value of the descriptor property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescriptor(String value) {
		this.Descriptor = value;
	}
}
