package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * Shows the licence from XConfiguration.LICENSE_URL. As the agreement step it returns RESULT_OK
 * when the user accepts and RESULT_CANCELED otherwise; opened with EXTRA_READONLY it only shows the
 * licence.
 */
public class LicenceActivity extends Activity {
	private final String TAG = LicenceActivity.class.getSimpleName();

	public static final String EXTRA_READONLY = "$readonly";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.setLocale(base));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.licence);

		if (getIntent().getBooleanExtra(EXTRA_READONLY, false)) {
			findViewById(R.id.layout_agreement).setVisibility(View.GONE);
		}

		// The address comes with the AUTH answer; before it there is nothing to show.
		if (XConfiguration.LICENSE_URL != null) {
			((WebView) findViewById(R.id.web)).loadUrl(XConfiguration.LICENSE_URL);
		}
	}

	public void click_btnAccept(View view) {
		Log.d(TAG, "click_btnAccept()");
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Back and decline: the licence is not accepted.
	 */
	public void click_btnBack(View view) {
		Log.d(TAG, "click_btnBack()");
		setResult(RESULT_CANCELED);
		finish();
	}
}
