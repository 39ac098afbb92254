/*
 * Serializable summary of a past order: a numeric id and three text fields, with the creation time
 * kept as a string.
 */
package com.dranodor.core.network.structures;

import java.io.Serializable;

public class HistoryOrderShort implements Serializable {
	private static final long serialVersionUID = 3766512453919776502L;
	public long Id;
    public String CreateTime;
    public String From;
    public String To;
}
