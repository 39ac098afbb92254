/*
 * Request for client cards carrying a language code and a list of brand ids, tagged with command
 * code 30.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

import java.util.ArrayList;

public class GetClientCardsRequest extends CtMessage
{
    public GetClientCardsRequest()
    {
        CMD = TPCmd.CMD_CLIENT_CARD_LIST;
    }

    private static final long serialVersionUID = -7188820343908690604L;

	public String Language;
	public ArrayList<Long> BrandIds;
}
