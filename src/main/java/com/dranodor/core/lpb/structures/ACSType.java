package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс для хранения данных после проведения аутентификации. 
 * 
 *
 */
public class ACSType implements Serializable {
	
	/**
	 * All three values are plain strings kept exactly as set; nothing in this class encodes,
	 * decodes or checks them.
	 */
	protected String URL;
    /**
     * Each field stays null until its setter runs, so readers must allow for a missing PaReq or
     * PaRes.
     */
    protected String PaReq;
    protected String PaRes;
    
    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getURL() {
        return URL;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setURL(String value) {
        this.URL = value;
    }

    /**
     * Gets the value of the paReq property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaReq() {
        return PaReq;
    }

    /**
     * Sets the value of the paReq property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaReq(String value) {
        this.PaReq = value;
    }

    /**
     * Gets the value of the paRes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaRes() {
        return PaRes;
    }

    /**
     * Sets the value of the paRes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaRes(String value) {
        this.PaRes = value;
    }
}
