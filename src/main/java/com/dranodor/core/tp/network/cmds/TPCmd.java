/*
 * Integer command codes that the request constructors here write into the inherited CMD field.
 * Codes 20 to 30 run without gaps, while 17, 104 and 105 stand apart. No two constants share a
 * value.
 */
package com.dranodor.core.tp.network.cmds;

/**
 * Диапазон команд для DranoDor_Passenger
 */

public class TPCmd
{
    public static final int CMD_TP_GET_PRICE_FOR_RIDE = 20;

    public static final int CMD_TP_GET_PROFILE = 21;

    public static final int CMD_TP_CHANGE_PROFILE = 22;

    public static final int CMD_TP_GET_ORDER_HISTORY = 23;

    public static final int CMD_TP_GET_ORDER_DETAILS = 24;

    public static final int CMD_TP_SET_RATING = 25;

    public static final int CMD_NEED_PAYMENT_EVENT = 26;

    public static final int CMD_NEED_PAYMENT_TYPE = 27;
    
    public static final int CMD_BANK_CARD_REGISTRATION = 28;
    
    public static final int CMD_BANK_CARD_LIST = 29;
    
    public static final int CMD_CLIENT_CARD_LIST = 30;
    
    
    /**
     * 104 and 105 form a separate pair, well above the main 20 to 30 run.
     */
    public static final int CMD_TP_INVITE_SMS_FRIENDS = 104;
    
    public static final int CMD_TP_INVITE_FACEBOOK_FRIENDS = 105;
    
    /**
     * Search for address
     */
    public static final int CMD_ADDRESS_SEARCH = 17;
}
