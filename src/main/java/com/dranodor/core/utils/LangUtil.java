/*
 * Lists the app's locales in a fixed order: Latvian, Russian, English, Estonian and Lithuanian;
 * each call builds a new list.
 */
package com.dranodor.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LangUtil {

	public static List<Locale> getAppLocale() {
		List<Locale> locales = new ArrayList<>(4);
		
		locales.add(new Locale("lv", "LV"));
		locales.add(new Locale("ru", "RU"));
		locales.add(Locale.ENGLISH);
		locales.add(new Locale("et", "EE"));
        locales.add(new Locale("lt", "LT"));
		
		return locales;
	}
}
