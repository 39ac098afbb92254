/*
 * Holds one address as city, street and house plus double latitude and longitude, and turns it
 * into display text. It is filled either field by field or by copying a FIND_ADDRESS result.
 */
package com.dranodor.core.network.structures;

import android.text.TextUtils;

import com.dranodor.core.tp.network.cmds.FIND_ADDRESS;

import java.io.Serializable;

public class Addr implements Serializable{
	private static final long serialVersionUID = 1000310730806710742L;
	public String ACTY; //myesto
	public String ASTR; //iela
	public String AHM;  //nams
	public double LAT;
	public double LON;
	
	public Addr(FIND_ADDRESS fa){
		ACTY = fa.CITY;
		ASTR = fa.STREET;
		AHM = fa.BUILDING;
		LAT = fa.LAT;
		LON = fa.LON;
	}
	
	public Addr() {
	}
	
	/**
	 * Leaves the city out; for example street "Main" and house "5" give "Main 5".
	 */
	public String toOrderDetailsString() {
		return ASTR + " " + AHM;
	}
	
	public String getCity() {
		return ACTY;
	}

	public void setCity(String city) {
		this.ACTY = city;
	}

	public String getStreet() {
		return ASTR;
	}

	public void setStreet(String street) {
		this.ASTR = street;
	}

	public String getHome() {
		return AHM;
	}

	public void setHome(String home) {
		this.AHM = home;
	}
	
	@Override
	public String toString() {
		// TextUtils.isEmpty treats null and "" alike, so a missing city gives "Main 5" and city
		// "Riga" gives "Riga, Main 5"; a null street or house prints as "null".
		return (TextUtils.isEmpty(ACTY))? ASTR + " " + AHM : ACTY + ", " + ASTR + " " + AHM;
	}
	
}
