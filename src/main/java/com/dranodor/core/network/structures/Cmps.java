/*
 * Public fields carry one company's name, slogan, version number, phones, fares, driver phone,
 * allowed payment kinds and the flags AVAILABLE, IS_WIFI, IS_PAYT, IS_CARD and HAS_RSO.
 */
package com.dranodor.core.network.structures;

import java.util.ArrayList;

/**
 * One company of the AUTH answer's CMPS list.
 */
public class Cmps {
	public int ID;
	public String NAME;
	public String SLOGAN;
	public int VER;
	public ArrayList<String> TELEPHONES;
	public ArrayList<Tariff> TARIFF;
	public boolean AVAILABLE;
	public boolean IS_WIFI;
	public boolean IS_PAYT;
	public boolean IS_CARD;
	public String DRIVER_PHONE;
	public boolean HAS_RSO;
	public ArrayList<Integer> ALLOWED_PAYMENTS;
}
