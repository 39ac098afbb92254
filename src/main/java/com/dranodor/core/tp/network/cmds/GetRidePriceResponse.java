package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;

import java.util.Hashtable;

/**
 * Ответ на запрос цен на поездку
 */
public class GetRidePriceResponse extends CtMessage
{
    public static final int EC_OK = 0;
    public static final int EC_CANT_CALCULATE = 1;

    /**
     * Success is ErrorCode 0 alone; Distance, Time and Prices are not checked.
     */
    public boolean isSuccess()
    {
        return ErrorCode == EC_OK;
    }

    private String getStatus(Context context)
    {
        String status;

        switch (ErrorCode)
        {
            case EC_OK:
                status = context.getString(R.string.ec_common_ok);
                break;
            case EC_CANT_CALCULATE:
                status = context.getString(R.string.ec_ride_price_01);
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

    private static final long serialVersionUID = -4592015054689233600L;

    /**
     * Код ошибки. 0-Расчитана цена за поездку
     */
    public int ErrorCode;

    /**
     * Расстояние для поездки от точки А до Б
     */
    public long Distance;

    /**
     * Время для поездки от точки А до Б
     */
    public long Time;
    
    /**
     * Hashtable цен от выбраных компаний
     */
    public Hashtable<Long, String> Prices;
}
