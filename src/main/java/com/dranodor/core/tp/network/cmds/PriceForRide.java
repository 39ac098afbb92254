package com.dranodor.core.tp.network.cmds;

import java.io.Serializable;

/**
 * Структура цены за поездку
 */

public class PriceForRide implements Serializable
{

    /**
     * Time and Distance are longs; this class fixes no unit for them.
     */
    private static final long serialVersionUID = 5291522876647827457L;

    /**
     * Цена
     */
    public double Price;

    /**
     * Время для поездки от точки А до Б
     */
    public long Time;

    /**
     * Расстояние для поездки от точки А до Б
     */
    public long Distance;

}
