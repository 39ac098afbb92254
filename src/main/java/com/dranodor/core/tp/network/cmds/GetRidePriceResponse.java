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
    /**
     * These match the 0 and 1 cases in getStatus, which use the literals; keep both in step.
     */
    public static final int EC_OK = 0;
    public static final int EC_CANT_CALCULATE = 1;

    /**
     * Success is ErrorCode 0 alone; Distance, Time and Prices are not checked.
     */
    public boolean isSuccess()
    {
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
