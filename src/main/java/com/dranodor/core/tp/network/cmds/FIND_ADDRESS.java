package com.dranodor.core.tp.network.cmds;

import java.io.Serializable;

public class FIND_ADDRESS implements Serializable
{

    /**
     * Renders "street building, city", e.g. STREET "Main", BUILDING "5", CITY "Springfield" gives
     * "Main 5, Springfield"; a null part prints as "null".
     */
    public String toString()
    {
        return String.format("%s %s, %s", STREET, BUILDING, CITY);
    }

    private static final long serialVersionUID = 8011178612005332574L;

    /**
     * Уникальный идентификатор адреса
     */
    public long ID;

    /**
     * GPS широта точки на карте соответствующей адресу
     */
    public double LAT;

    /**
     * GPS долгота точки на карте соответствующей адресу
     */
    public double LON;

    /**
     * Наименование улицы
     */
    public String STREET;

    /**
     * Строение или дом
     */
    public String BUILDING;

    /**
     * Наименование города
     */
    public String CITY;
}
