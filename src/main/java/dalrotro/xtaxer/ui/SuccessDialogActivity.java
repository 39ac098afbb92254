/*
 * Shows an informational message, even over the lock screen, and closes itself after TIMEOUT or
 * when the user presses OK or back. A delayed finishRunnable on the activity's handler drives the
 * timeout. Each exit path calls shutdown to remove that callback so it does not run after the
 * screen is gone.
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

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class SuccessDialogActivity extends Activity {

    public static final String EXTRA_INFO = "$info";

    /**
     * Auto-close delay in milliseconds, i.e. 3 seconds.
     */
    private static final long TIMEOUT = 3000;

    private TextView txtInfo;
    private final Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_success);
        // Touching outside does not dismiss the dialog; only OK, back or the timer close it.
        setFinishOnTouchOutside(false);

        // setShowWhenLocked exists from API 27 (O_MR1); older releases use the window flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        String strInfo = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strInfo = extras.getString(EXTRA_INFO);
        }

        txtInfo = findViewById(R.id.txt_info);

        // getString returns null when the extra is missing, and then the layout's own text stays.
        if (strInfo != null) {
            txtInfo.setText(strInfo);
        }

        handler.postDelayed(finishRunnable, TIMEOUT);
    }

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

    private Runnable finishRunnable  = new Runnable() {
        @Override
        public void run(){
            shutdown();
            finish();
        }
    };

    public void click_btnOk(View view) {
        shutdown();
        finish();
    }
}
