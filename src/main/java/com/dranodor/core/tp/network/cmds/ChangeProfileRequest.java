package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

public class ChangeProfileRequest extends CtMessage
{
    public ChangeProfileRequest()
    {
        CMD = TPCmd.CMD_TP_CHANGE_PROFILE;
    }

    /**
     * The fixed serialVersionUID keeps serialized copies compatible; renaming or retyping fields
     * changes what the other side can read.
     */
    private static final long serialVersionUID = -6303840873422460886L;


    /**
     * Имя клиента
     */
    public String Name;

    /**
     * Фамилия клиента
     */
    public String Surname;

    /**
     * Почта клиента
     */
    public String Email;

    /**
     * Ссылка на аватар клиента
     */
    public String Avatar;

    /**
     * Выбранный язык клиента
     */
    public String Language;

    /**
     * Facebook token
     */
	public String FacebookToken;
}
