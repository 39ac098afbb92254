/*
 * Message holding the array of addresses found by a search; it sets no command code of its own.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class AddressesSearchResponse extends CtMessage
{

    private static final long serialVersionUID = 7580403010013474579L;

    /**
     * Список найденых адресов
     */
    public FIND_ADDRESS[] FINDED_ADDRESSES;

}
