package dalrotro.xtaxer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The language chosen in the app. Until one is chosen the device's language is used; the choice is kept in the
 * preferences, so it survives a new start.
 */
public class LocaleManager {

	private static final String PREFS = "locale";
	private static final String KEY_LANGUAGE = "language";

	/**
	 * Applies the chosen language to the context's resources and returns a context whose resources use it.
	 */
	public static Context setLocale(Context context) {
		String language = getPrefs(context).getString(KEY_LANGUAGE, null);
		if (language == null) {
			return context;
		}
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
		return context.createConfigurationContext(config);
	}

	/**
	 * Stores the chosen language and returns a context that uses it.
	 */
	public static Context setNewLocale(Context context, String language) {
		getPrefs(context).edit().putString(KEY_LANGUAGE, language).commit();
		return setLocale(context);
	}

	public static Locale getLocale(Resources res) {
		Configuration config = res.getConfiguration();
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
