/*
 * Request message carrying a search text and a limit on how many matching addresses the server
 * should return.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class AddressesSearchRequest extends CtMessage
{
    public AddressesSearchRequest()
    {
        // Sets the inherited command code to the address-search value, 17 in TPCmd.
        CMD = TPCmd.CMD_ADDRESS_SEARCH;
    }

    private static final long serialVersionUID = 4127948151066582432L;

    /**
     * Строка для поиска адреса
     */
    public String SEARCH_STRING;
    /**
     * Максимальное кол-во найденых адресов
     */
    public int MAX_COUNT;

}
