/*
 * Sets up process-wide state at startup: the global debug flag comes from the manifest's
 * debuggable bit, the Facebook SDK is initialized, and one Google Analytics tracker is shared
 * through getDefaultTracker. The LocaleManager locale is applied to the base context on attach and
 * again on each configuration change.
 */
package dalrotro.xtaxer;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dalrotro.xtaxer.utils.LocaleManager;

/*
 * application holder
 */
public class DranoDorApplication extends Application {

	private final String TAG = DranoDorApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();

		// explicitly set static debug flag
		XConfiguration.IS_DEBUGGABLE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		Log.w(TAG, "set DEBUG flag to " + XConfiguration.IS_DEBUGGABLE);

		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	// Google Analytics
	private Tracker mTracker;

	/**
	 * Synchronized and lazy, so the tracker is built on the first call and every later caller gets
	 * the same instance.
	 */
	public synchronized Tracker getDefaultTracker() {
		Log.d(TAG, "getDefaultTracker()");

		if (mTracker == null) {
			Log.d(TAG, "create new GA tracker...");
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// Debuggable builds put Analytics in dry-run mode, so hits are built but not sent.
			if (XConfiguration.IS_DEBUGGABLE) {
				Log.w(TAG, "setting GA_DRY_RUN");
				analytics.setDryRun(true);
			}

			mTracker = analytics.newTracker(R.xml.google_services);

			mTracker.enableAdvertisingIdCollection(true);
		}

		return mTracker;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.setLocale(base));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleManager.setLocale(this);
		// Configuration.getLocales exists only from API 24; older versions read the deprecated
		// locale field.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			Log.d(TAG, "onConfigurationChanged: " + newConfig.getLocales().get(0).getLanguage());
		else
			Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage());
	}
}
