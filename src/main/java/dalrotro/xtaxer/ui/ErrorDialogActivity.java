/*
 * Shows an error message over the lock screen that a touch outside it cannot close. It closes
 * after ten seconds unless Close or back closes it first. The title from EXTRA_TITLE replaces the
 * layout's title only when it is not empty, and the message from EXTRA_INFO defaults to empty
 * text.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class ErrorDialogActivity extends Activity {

	public static final String EXTRA_TITLE = "$title";
	public static final String EXTRA_INFO = "$info";

	/**
	 * Ten seconds, in milliseconds, before finishRunnable closes the screen.
	 */
	private static final long TIMEOUT = 10000;

	private final Handler handler = new Handler();

	private TextView txtTitle;
	private TextView txtInfo;

	/**
	 * Only finishes; the onDestroy that follows calls shutdown, which clears any callback still
	 * pending.
	 */
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_error);
		setFinishOnTouchOutside(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			// older versions use the window flag
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		String strTitle = "";
		String strInfo = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strTitle = extras.getString(EXTRA_TITLE);
			strInfo = extras.getString(EXTRA_INFO, "");
		}

		txtTitle = findViewById(R.id.txt_title);
		txtInfo = findViewById(R.id.txt_info);

		// A missing or empty title keeps what the layout shows, so callers such as
		// EndOfTripReceiptActivity can pass only a message.
		if (!TextUtils.isEmpty(strTitle)) {
			txtTitle.setText(strTitle);
		}

		// With extras, the defaulted getString never returns null, and without them the starting
		// empty string is kept, so the message text is always set.
		if (strInfo != null) {
			txtInfo.setText(strInfo);
		}

		handler.postDelayed(finishRunnable, TIMEOUT);
	}

	/**
	 * Cancels the pending auto-close for ways out that skip back and Close.
	 */
	@Override
	protected void onDestroy() {
		shutdown();
		super.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed() {
		shutdown();
		finish();
	}

	private void shutdown() {
		handler.removeCallbacks(finishRunnable);
	}

	public void click_btnClose(View v) {
		shutdown();
		finish();
	}
}
