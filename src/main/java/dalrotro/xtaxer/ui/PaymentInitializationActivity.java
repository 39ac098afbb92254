/*
 * Tells the server which payment type the user picked for an order and waits for its answer.
 * onCreate reads the type, receipt and client card from the extras and passes them to
 * paymentTypeNotificationForServer. That method starts a 45 s timer, registers CmdHandler with
 * TPParser and sends the request on a background AsyncTask. A MSG_NEED_PAYMENT_TYPE reply reaches
 * CmdHandler, which stops the timer and unregisters. The retry button sends the stored values
 * again through the same path.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.NeedPaymentEvent;
import com.dranodor.core.network.commands.NeedPaymentTypeRequest;
import com.dranodor.core.network.commands.NeedPaymentTypeResponse;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * Sends the chosen payment type for an order to the server and waits up to TIMEOUT for its
 * MSG_NEED_PAYMENT_TYPE reply. Applied gives RESULT_OK and finishes; not applied or a timeout
 * shows the retry button.
 */
public class PaymentInitializationActivity extends AppCompatActivity {

    /**
     * The keys under which the caller passes the payment type, the NeedPaymentEvent receipt (as a
     * Serializable) and the client card string.
     */
    public static final String EXTRA_PT = "$paymenttype";
    public static final String EXTRA_RECEIPT = "$receipt";
    public static final String EXTRA_CLIENT_CARD = "$clientcard";

    /**
     * 45 * 1000 = 45000 ms, the delay before timeoutRunnable runs if no reply has arrived.
     */
    private static final long TIMEOUT = 45 * 1000; //45 sec
    private static final String TAG = PaymentInitializationActivity.class.getSimpleName();

    private TextView txtDescription;

    /**
     * Created with the activity, so the no-argument Handler binds to the main thread's looper, and
     * handleMessage and the timeout both run on the UI thread.
     */
    private CmdHandler handlerInstance = new CmdHandler();

    /**
     * These three values are kept from the intent so that click_btnTryAgain can resend exactly the
     * same request.
     */
    private int mPaymentType = 0;
    private NeedPaymentEvent mReceipt;
    private String mClientCard = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment_initialization);

        txtDescription = findViewById(R.id.txt_description);

        // API 27 and up use setShowWhenLocked; older releases use the window flag, so the screen
        // can appear over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        Bundle b = getIntent().getExtras();
        // Without extras nothing is sent and no timer starts, so the screen stays on its initial
        // view.
        if (b != null) {
            mPaymentType = b.getInt(EXTRA_PT);
            mReceipt = (NeedPaymentEvent) b.getSerializable(EXTRA_RECEIPT);
            mClientCard = b.getString(EXTRA_CLIENT_CARD, "");
            paymentTypeNotificationForServer(mPaymentType, mReceipt, mClientCard);
        }
    }

    private void paymentTypeNotificationForServer(int paymentType, NeedPaymentEvent receipt, String clientCard) {
        Log.d(TAG, "paymentTypeNotificationForServer");

        NeedPaymentTypeRequest request = new NeedPaymentTypeRequest();
        request.SharedOrderId = receipt.SharedOrderId;
        request.HistoryOrderId = receipt.HistoryOrderId;
        request.PaymentType = paymentType;
        request.ClientCard = clientCard;

        // The timeout is posted before the handler is registered and the request sent, so any
        // reply finds a timer to cancel.
        handlerInstance.postDelayed(timeoutRunnable, TIMEOUT);
        // Registers again on every send, which a retry needs because a reply unregisters the
        // handler.
        TPParser.setHandler(handlerInstance);

        SendCmdTask cmdTask = new SendCmdTask();
        cmdTask.execute(request);
    }

    @Override
    protected void onDestroy() {
        shutdown();
        // Unregisters this handler so TPParser delivers no message to a destroyed activity.
        TPParser.removeHandler(handlerInstance);
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        shutdown();
        finish();
    }

    /**
     * Only cancels the pending timeout. Unregistering from TPParser happens in onDestroy and on a
     * reply.
     */
    private void shutdown() {
        handlerInstance.removeCallbacks(timeoutRunnable);
    }

    /**
     * Puts the view back into its waiting state, then sends the same stored request again with a
     * new timer.
     */
    public void click_btnTryAgain(View view) {
        txtDescription.setText(R.string.txt_initializing_payment);
        findViewById(R.id.btn_retry).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        paymentTypeNotificationForServer(mPaymentType, mReceipt, mClientCard);
    }

    private void enableRetry(int strId) {
        Log.d(TAG, "enable retry");
        txtDescription.setText(strId);
        findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    private class CmdHandler extends Handler {
        public final byte MSG_BUTTON_TRIGGER = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // response to NeedPaymentTypeRequest
                case TPParser.MSG_NEED_PAYMENT_TYPE: {
                    // The reply ends the wait: the timer is cancelled and TPParser is cleared so
                    // no further messages reach this handler.
                    handlerInstance.removeCallbacks(timeoutRunnable);
                    TPParser.removeHandler();
                    NeedPaymentTypeResponse response = (NeedPaymentTypeResponse) msg.obj;
                    // Applied returns RESULT_OK to the caller. A refusal keeps the screen open
                    // with the retry button and the server-refused text.
                    if (response.isPaymentApplied()) {
                        Log.d(TAG, "payment applied on server");
                        PaymentInitializationActivity.this.setResult(Activity.RESULT_OK);
                        PaymentInitializationActivity.this.finish();
                    } else {
                        Log.w(TAG, "payment not applied on server");
                        enableRetry(R.string.msg_server_payment_not_init);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fires TIMEOUT after a send with no MSG_NEED_PAYMENT_TYPE reply and switches the screen to retry with the
     * timeout message.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "timeout");
            // Cancelling the timer here has no effect on a runnable that is already running. The
            // button and progress bar visibility are also set by enableRetry.
            PaymentInitializationActivity.this.shutdown();
            enableRetry(R.string.msg_payment_init_timeout);
            findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    };

    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {
        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            // The request is turned into JSON with Gson and handed to CommandHandler.sendCmd on
            // the AsyncTask's background thread, off the UI thread.
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }
    }

}
