/*
 * Asks a yes/no question over the lock screen and reports the answer as the activity result. The
 * title and question come from the EXTRA_TITLE and EXTRA_INFO extras and default to empty text.
 * Back and outside touches are ignored, so the screen ends only through the Yes or No button, each
 * of which sets its result code and finishes.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class DialogYesNoActivity extends Activity {

    private final String TAG = DialogYesNoActivity.class.getSimpleName();
    public static final String EXTRA_TITLE   = "$title";
    public static final String EXTRA_INFO    = "$info";
    public static final String EXTRA_HANDLER = "$handler";

    /**
     * Result codes for the caller's onActivityResult. MSG_NO equals Activity.RESULT_CANCELED (0),
     * so a No answer cannot be told apart from the screen ending without a result; MSG_YES equals
     * RESULT_FIRST_USER (1), not RESULT_OK.
     */
    public static final int MSG_NO = 0;
    public static final int MSG_YES = 1;

    private TextView txtTitle;
    private TextView txtInfo;

    private Handler handler;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yesno);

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
            // The two-argument getString returns the default when the key is missing or holds
            // null, so neither text is null after this.
            strTitle = extras.getString(EXTRA_TITLE, "");
            strInfo = extras.getString(EXTRA_INFO, "");
            handler = (Handler) extras.getSerializable(EXTRA_HANDLER);
        }


        txtTitle = findViewById(R.id.txt_title);
        txtInfo = findViewById(R.id.txt_info);

        txtTitle.setText(strTitle);
        txtInfo.setText(strInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        // prevent user go back
    }

    public void click_btnYes(View v) {
        // handle yes click
        Intent data = new Intent();
        // The Intent has no extras; the answer is carried only by the result code.
        setResult(MSG_YES, data);
        finish();
    }

    public void click_btnNo(View v) {
        // handle no click
        Intent data = new Intent();
        setResult(MSG_NO, data);
        finish();
    }

}
