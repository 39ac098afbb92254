/*
 * Serializable summary of a shared ride order: ids, two addresses, order time as text and the
 * total and used seat counts. No rule between the two counts is enforced here.
 */
package com.dranodor.core.network.structures;

import java.io.Serializable;

public class RSOrderSimple implements Serializable {
    private static final long serialVersionUID = 4186789511117571163L;
    public long SharedOrderId;
    public long CompanyId;
    public Addr ADDR_FROM;
    public Addr ADDR_TO;
    public String OrderTime;
    public int TotalSeatCount;
    public int UsedSeatCount;
}
