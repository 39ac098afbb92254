/*
 * Full record of a past order, adding two Addr endpoints, company, car type, price text, a cancel
 * flag, driver, rating and two Position points to the short record.
 */
package com.dranodor.core.network.structures;

import java.io.Serializable;

public class HistoryOrderData extends HistoryOrderShort implements Serializable {
	private static final long serialVersionUID = -5566437146434689925L;
	public Addr ADDR_FROM;
	public Addr ADDR_TO;
    public String Company;
    public String CarType;
    public String Price;
    public boolean Canceled;
    public String Driver;
    public int Rating;
    /**
     * These positions use Position's integer coordinates, unlike the double coordinates in Addr.
     */
    public Position POS_FROM;
    public Position POS_TO;
}
