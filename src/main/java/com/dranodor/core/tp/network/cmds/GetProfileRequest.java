/*
 * Field-less message whose only content is the get-profile command code, 21.
 */
package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

/**
 * Запрос профиля клиента
 */
public class GetProfileRequest extends CtMessage
{


    private static final long serialVersionUID = 7718717389499529325L;

    public GetProfileRequest()
    {
        CMD = TPCmd.CMD_TP_GET_PROFILE;
    }
}
