/*
 * Shows a finished trip's receipt (pickup, destination and fare) and leads to
 * PaymentSelectionActivity. The receipt arrives as a NeedPaymentEvent under EXTRA_RECEIPT. For
 * payment types 2 and 4 the selection screen opens at once; otherwise the pay button opens it.
 * When the selection returns RESULT_OK this screen also unregisters from TPParser and closes. Any
 * other result resets receipt.PaymentType to 0, so a later press of the pay button offers the full
 * choice instead of the preselected bank flow.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.NeedPaymentEvent;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.utils.LocaleManager;

public class ReceiptActivity extends Activity
{
    /**
     * Key for the serialized receipt in the starting intent.
     */
    public static final String EXTRA_RECEIPT = "$receipt";
    private final String TAG = ReceiptActivity.class.getSimpleName();
    private final int CODE_RATING = 119;
    private final int CODE_PAYMENT_SELECTION = 120;
    private NeedPaymentEvent receipt;
    private TextView txtFrom, txtTo, txtFare;
    private Handler handler = new CmdHandler();

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.receipt);

        // Closes a selection screen this activity may still have open under
        // CODE_PAYMENT_SELECTION; onDestroy does the same.
        finishActivity(CODE_PAYMENT_SELECTION);

        txtFrom = findViewById(R.id.txt_from);
        txtTo = findViewById(R.id.txt_to);
        txtFare = findViewById(R.id.txt_fare);

        receipt = (NeedPaymentEvent) getIntent().getExtras().getSerializable(EXTRA_RECEIPT);
        // With no receipt, the texts stay unset, no handler is registered and no selection screen
        // opens.
        if (receipt == null)
        {
            Log.e(TAG, "receipt is null");
            return;
        }

        txtFrom.setText(!TextUtils.isEmpty(receipt.From) ? receipt.From : "");
        txtTo.setText(!TextUtils.isEmpty(receipt.To) ? receipt.To : "");
        // The fare has two decimals in the default locale, followed by the currency; for example,
        // Price 12.5 with Currency EUR shows "12.50 EUR" under an English locale.
        txtFare.setText(String.format(Locale.getDefault(), "%.2f %s", receipt.Price, receipt.Currency));

        // Registers this screen's handler with TPParser until shutdown removes it again.
        TPParser.setHandler(handler);

        // bank card payments go straight to the payment selection
        if (receipt.PaymentType == 2 || receipt.PaymentType == 4)
        {
            Bundle extras = new Bundle();
            extras.putSerializable(PaymentSelectionActivity.EXTRA_RECEIPT, receipt);

            Intent intent = new Intent(ReceiptActivity.this, PaymentSelectionActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_PAYMENT_SELECTION);
        }
    }

    /**
     * Called on every exit path before finish() to drop the TPParser registration.
     */
    private void shutdown()
    {
        TPParser.removeHandler();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        shutdown();
        finish();
    }

    @Override
    public void onDestroy()
    {
        // Closes a selection screen this activity launched and that is still open.
        finishActivity(CODE_PAYMENT_SELECTION);
        super.onDestroy();
        finish();
    }

    public void click_btnBack(View view)
    {
        Log.d(TAG, "click_btnBack()");
        shutdown();
        finish();
    }

    public void click_btnPaymentSelection(View view)
    {
        Log.d(TAG, "click_btnPaymentSelection()");
        // The selection screen gets the current receipt, whose PaymentType may already have been
        // reset to 0 after an earlier cancel.
        sendGoogleAnalyticsEvent(GA_Events.RECEIPT_PAY_PRESS);
        Bundle extras = new Bundle();
        extras.putSerializable(PaymentSelectionActivity.EXTRA_RECEIPT, receipt);
        Intent rIntent = new Intent(this, PaymentSelectionActivity.class);
        rIntent.putExtras(extras);
        startActivityForResult(rIntent, CODE_PAYMENT_SELECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult()");
        switch (requestCode)
        {
            case CODE_PAYMENT_SELECTION:
            {
                if (resultCode == RESULT_OK)
                {
                    shutdown();
                    finish();
                } else
                {
                    Log.w(TAG, "return from PaymentSelection, resetting selected payment");
                    // Example: a receipt with PaymentType 2 opens the LPB flow directly. If the
                    // rider backs out, the type becomes 0, and the next press of the pay button
                    // shows cash, client card and bank options.
                    receipt.PaymentType = 0;
                }
                break;
            }
        }
    }


    /**
     * Shows the message in ErrorDialogActivity on top of this screen, which itself stays open.
     */
    private void showErrorDialog(String msg)
    {
        Intent eIntent = new Intent(ReceiptActivity.this, ErrorDialogActivity.class);
        Bundle extras = new Bundle();
        extras.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        eIntent.putExtras(extras);
        startActivity(eIntent);
    }

    private void sendGoogleAnalyticsEvent(String action)
    {
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(ReceiptActivity.class.getSimpleName());
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_RECEIPT)
                .setAction(action)
                .build();
        tracker.send(params);
    }

    /**
     * Serializes the first message to JSON with Gson and sends it through CommandHandler on a
     * background thread.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void>
    {
        @Override
        protected Void doInBackground(CtMessage... msg)
        {
            Gson gson = new Gson();
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }
    }

    private class CmdHandler extends Handler
    {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            }
        }
    }
}
