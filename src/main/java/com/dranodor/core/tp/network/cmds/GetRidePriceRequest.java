package com.dranodor.core.tp.network.cmds;

import com.dranodor.core.network.commands.CtMessage;

import java.util.ArrayList;

/**
 * Запрос цен на поездку от клиента
 */
public class GetRidePriceRequest extends CtMessage
{

    /**
     * Sets CMD to the ride price command; Lat/Lon is point A and LatDest/LonDest is point B.
     */
    public GetRidePriceRequest()
    {
        CMD = TPCmd.CMD_TP_GET_PRICE_FOR_RIDE;
    }

    private static final long serialVersionUID = -4864064008202870943L;

    /**
     * Широта точки А
     */
    public double Lat;

    /**
     * Долгота точки А
     */
    public double Lon;

    /**
     * Широта точки Б
     */
    public double LatDest;

    /**
     * Долгота точки Б
     */
    public double LonDest;
    
    /**
     * Лист офисов для просчета
     */
    public ArrayList<Long> CompanyIds;
}
