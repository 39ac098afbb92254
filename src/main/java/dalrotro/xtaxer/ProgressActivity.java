/*
 * Title-less screen that only shows the progress layout, with its base context wrapped in the
 * LocaleManager locale.
 */
package dalrotro.xtaxer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.dranodor.core.utils.Log;

import dalrotro.xtaxer.utils.LocaleManager;

public class ProgressActivity extends Activity {

	private final String TAG = "PROG";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.setLocale(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.progress);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}
}
