package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс позволяет передать данные о банковской карте Для запросов на проведение
 * платежей, регистрацию плательщика. 
 * 
 *
 */
public class CardType implements Serializable{
	/**
	 * Changing this value makes card objects serialized under the current value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 4750626670817750941L;
	/**
	 * The fields are public, so code can read or write them directly and bypass the setters.
	 */
	public String Token;
	public String Name;
	public String Number;
	public String Expiry;
	public String CSC;

	/**
	 * Gets the value of the Token property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getToken() {
		return Token;
	}

	/**
	 * Sets the value of the Token property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setToken(String value) {
		this.Token = value;
	}
	
	/**
	 * Gets the value of the Name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return Name;
	}

	/**
	 * Sets the value of the Name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.Name = value;
	}

	/**
	 * Gets the value of the number property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNumber() {
		return Number;
	}

	/**
	 * Sets the value of the number property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNumber(String value) {
		this.Number = value;
	}

	/**
	 * Gets the value of the expiry property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExpiry() {
		return Expiry;
	}

	/**
	 * Sets the value of the expiry property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setExpiry(String value) {
		this.Expiry = value;
	}

	/**
	 * Gets the value of the CSC property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCSC() {
		return CSC;
	}

	/**
	 * Sets the value of the CSC property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCSC(String value) {
		this.CSC = value;
	}
    @Override
    /**
     * Human readable CardType
     */
    public String toString(){
    	// Returns only Number and Token separated by a newline; Name, Expiry and CSC are left out,
    	// and a null field prints as "null".
    	return Number+"\n"+Token;
    }
}
