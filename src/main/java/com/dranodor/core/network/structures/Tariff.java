package com.dranodor.core.network.structures;

import java.util.Locale;

/**
 * A company's fares: boarding (BD), per kilometre (KM) and per hour (HR).
 */
public class Tariff {
	public double BD;
	public double KM;
	public double HR;

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "BD=%.2f KM=%.2f HR=%.2f", BD, KM, HR);
	}
}
