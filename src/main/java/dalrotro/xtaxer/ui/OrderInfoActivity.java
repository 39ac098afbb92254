/*
 * Displays the current order held in CurrentOrder's static fields (company, motto, pickup address,
 * notes, car and time) and offers buttons to close the screen or to cancel the order on the
 * server.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.utils.CurrentOrder;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class OrderInfoActivity extends Activity {

    //ui
    private TextView txtCompName, txtCompSlogan, txtFrom, txtNotes, txtCar, txtTime;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_info);

        txtCompName = findViewById(R.id.txt_name);
        txtCompSlogan = findViewById(R.id.txt_slogan);
        txtFrom = findViewById(R.id.txt_from);
        txtNotes = findViewById(R.id.txt_notes);
        txtCar = findViewById(R.id.txt_carnum);
        txtTime = findViewById(R.id.txt_time);

        init();
    }

    private void init() {
        // CurrentOrder.company and CurrentOrder.motto are dereferenced directly, so both must be
        // non-null before this screen opens.
        txtCompName.setText(CurrentOrder.company.toUpperCase());

        // The slogan view is made visible only for a non-empty motto; otherwise it keeps the
        // visibility set in the layout.
        if (!CurrentOrder.motto.equals("")) {
            txtCompSlogan.setVisibility(View.VISIBLE);
            txtCompSlogan.setText(CurrentOrder.motto);
        }

        if (CurrentOrder.addressFrom != null) {
            txtFrom.setText(String.format(getString(R.string.txt_from_x), CurrentOrder.addressFrom.toString().toUpperCase()));
        }

        // Notes and car number are put into their templates as they are, without checking for
        // empty values.
        txtNotes.setText(String.format(getString(R.string.txt_notes_x), CurrentOrder.notes));

        txtCar.setText(String.format(getString(R.string.txt_cabnr_x), CurrentOrder.car));

        // A null or empty time is shown as "now" in the same time template.
        if (CurrentOrder.time != null && !CurrentOrder.time.equals("")) {
            txtTime.setText(String.format(getString(R.string.txt_time_x), CurrentOrder.time));
        } else {
            txtTime.setText(String.format(getString(R.string.txt_time_x), getString(R.string.txt_now)));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Closing only finishes the screen and leaves the order untouched.
     */
    public void click_btnClose(View view) {
        finish();
    }

    public void click_btnCancelOrder(View view) {
        // Closes right after issuing the cancel, without waiting for a server reply; the socket is written off the
        // main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                CommandHandler.CANCEL_ORDER();
            }
        });
        finish();
    }
}
