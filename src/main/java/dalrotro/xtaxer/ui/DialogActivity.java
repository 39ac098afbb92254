/*
 * Shows a message screen over the lock screen that a touch outside it cannot close. The text comes
 * from the EXTRA_INFO extra. The screen closes itself ten seconds after it is created unless OK or
 * back closes it first, and each of these ways out cancels the pending timer.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranodor.core.utils.Log;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class DialogActivity extends Activity {

    private final String TAG = DialogActivity.class.getSimpleName();
    public static final String EXTRA_INFO = "$info";

    /**
     * Delay in milliseconds, ten seconds, before finishRunnable closes the screen on its own.
     */
    private static final long TIMEOUT = 10000;

    private final Handler handler = new Handler();

    private TextView txtTitle;
    private TextView txtDescription;

    /**
     * Runs on the main thread when TIMEOUT has passed; here shutdown only removes the callback
     * that is already running, and finish closes the screen.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            shutdown();
            finish();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);

        setFinishOnTouchOutside(false);
        // setShowWhenLocked is available only from API level 27 (O_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            // older versions use the window flag
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        String strInfo = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString returns null when the bundle lacks the key, which is why the text is
            // checked before use; without it the layout's own text stays.
            strInfo = extras.getString(EXTRA_INFO);
        }

        txtTitle = findViewById(R.id.dialog_title);
        txtDescription = findViewById(R.id.dialog_message);

        if (strInfo != null) {
            txtDescription.setText(strInfo);
        }

        if (handler != null) {
            handler.postDelayed(finishRunnable, TIMEOUT);
        }
    }

    /**
     * Cancels the timer for ways out that skip back and OK, such as the system ending the screen,
     * so it cannot fire against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        shutdown();
        super.onDestroy();
        finish();
    }

    /**
     * Closes without calling super, after cancelling the timer.
     */
    @Override
    public void onBackPressed() {
        shutdown();
        finish();
    }

    private void shutdown() {
        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
        }
    }

    public void click_btnOk(View v) {
        shutdown();
        finish();
    }
}
