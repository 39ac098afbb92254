/*
 * Builds a list of the locales that LangUtil reports, each named in its own language, with a row
 * position that matches the locales index. A tap stores that language, sends an analytics event
 * and closes the screen; the back button closes it without a change.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dranodor.core.utils.LangUtil;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * Lists the app's languages. A tap stores that language through LocaleManager and returns
 * RESULT_OK; back returns RESULT_CANCELED.
 */
public class LanguageSelectionActivity extends Activity {
	private final String TAG = LanguageSelectionActivity.class.getSimpleName();

	private List<Locale> locales;

	/**
	 * Runs only after onCreate has filled locales, since the list gets its rows there.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows were built from locales in the same order, so the position indexes straight
			// into it.
			String language = locales.get(position).getLanguage();
			Log.d(TAG, "language picked: " + language);
			// Stored before finish, so the new language is already in place when the caller
			// receives RESULT_OK.
			LocaleManager.setNewLocale(LanguageSelectionActivity.this, language);
			// SET_LANGUAGE is a format string that takes the language code, e.g. "en".
			sendGoogleAnalyticsEvent(String.format(GA_Events.SET_LANGUAGE, language));

			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void attachBaseContext(Context base) {
		// Applies the stored language before any resource is read, so this screen opens in the
		// current choice.
		super.attachBaseContext(LocaleManager.setLocale(base));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.language_selection);

		// Each language is named in itself, so it can be found whatever language is shown now.
		locales = LangUtil.getAppLocale();
		List<String> names = new ArrayList<String>();
		for (Locale locale : locales) {
			names.add(locale.getDisplayLanguage(locale));
		}

		ListView listLanguages = findViewById(R.id.list_languages);
		listLanguages.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, names));
		listLanguages.setOnItemClickListener(itemClickListener);
	}

	public void click_btnBack(View view) {
		Log.d(TAG, "click_btnBack()");
		setResult(RESULT_CANCELED);
		finish();
	}

	private void sendGoogleAnalyticsEvent(String action) {
		Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
		Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName(LanguageSelectionActivity.class.getSimpleName());
		// The event goes under the settings category, named after this screen.
		Map<String, String> params = new HitBuilders.EventBuilder().setCategory(GA_Events.ACTION_SETTINGS).setAction(action).build();
		tracker.send(params);
	}
}
