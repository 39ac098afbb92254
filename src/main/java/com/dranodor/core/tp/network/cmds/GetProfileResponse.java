/*
 * Reply with the client's profile: names, phone, email, avatar link, language and payment
 * settings, plus an error code. isSuccess and isRegistered both report whether that code is 0, so
 * the two always agree. The profile fields carry no checks of their own and are read as sent.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;

/**
 * Ответ информации по профилю клиента
 */
public class GetProfileResponse extends CtMessage
{
    public boolean isSuccess()
    {
        return ErrorCode == 0;
    }

    /**
     * Признак того что клиент зарегистрирован в системе
     */

    public boolean isRegistered()
    {
        // Same test as isSuccess: a zero error code counts as registered, and any other code, e.g.
        // 1, counts as not registered.
        return ErrorCode == 0;
    }

    private String getStatus(Context context)
    {
        String status;

        switch (ErrorCode)
        {
            case 0:
                status = context.getString(R.string.ec_common_ok);
                break;
            case 1:
                status = context.getString(R.string.get_profile_01);
                break;
            case 666:
                status = context.getString(R.string.ec_common_666);
                break;
            default:
                status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
                break;
        }

        return status;
    }

    private static final long serialVersionUID = 7337157837611687947L;

    /**
     * Код ошибки. 0 - Профиль клиента получен успешно
     */
    public int ErrorCode;

    /**
     * Имя клиента
     */
    public String Name;

    /**
     * Фамилия клиента
     */
    public String Surname;

    /**
     * Телефон клиента
     */
    public String Phone;

    /**
     * Почта клиента
     */
    public String Email;

    /**
     * Ссылка на аватар клиента
     */
    public String Avatar;

    /**
     * FACEBOOK TOEKN
     */
    public String FacebookToken;
    
    
    public String Language;
    
    /**
     * Payment type given as a plain number; this class defines no constants for its values.
     */
    public int BankPaymentType;
    
    /**
     * Bank payment configuration kept as a single string, with no parsing done here.
     */
    public String BankPaymentConfig;
    
    /**
     * Also held as an unparsed string, apart from BankPaymentConfig.
     */
    public String AlfaBankConfig;
}
