package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс для хранения данных заказа. При запросе обязательно указание в
 * параметрах ID, amount и currency, Если необходимо отправить подробное
 * описание товаров (включая номер и дату заказа), содержит структуру
 * OPENTAG<order>, в которой указываются все сопутствующие детали заказа.
 * 
 *
 */
public class OrderType implements Serializable {
	/**
	 * Per the class description, a request needs ID, Amount and Currency. Nothing here enforces
	 * that, and each field stays null until set.
	 */
	protected String ID;
	/**
	 * The amounts are boxed Integers, so an unset amount is null and unboxing it into int throws
	 * NullPointerException. No setter checks sign, range or any relation between Amount,
	 * DepositAmount and ReversalAmount.
	 */
	protected Integer Amount;
	protected Integer DepositAmount;
	protected Integer ReversalAmount;
	/**
	 * Currency is a free string; its code format is left to the caller.
	 */
	protected String Currency;
	protected String Description;

	/**
	 * Gets the value of the ID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getID() {
		return ID;
	}

	/**
	 * Sets the value of the ID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setID(String value) {
		this.ID = value;
	}

	/**
	 * Gets the value of the amount property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getAmount() {
		return Amount;
	}

	/**
	 * Sets the value of the amount property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setAmount(Integer value) {
		this.Amount = value;
	}

	/**
	 * Gets the value of the depositAmount property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getDepositAmount() {
		return DepositAmount;
	}

	/**
	 * Sets the value of the depositAmount property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setDepositAmount(Integer value) {
		this.DepositAmount = value;
	}

	/**
	 * Gets the value of the reversalAmount property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getReversalAmount() {
		return ReversalAmount;
	}

	/**
	 * Sets the value of the reversalAmount property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setReversalAmount(Integer value) {
		this.ReversalAmount = value;
	}

	/**
	 * Gets the value of the currency property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCurrency() {
		return Currency;
	}

	/**
	 * Sets the value of the currency property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCurrency(String value) {
		this.Currency = value;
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
