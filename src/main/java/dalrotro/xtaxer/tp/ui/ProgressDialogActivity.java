/*
 * Shows a waiting screen with a message and an endlessly spinning image, and lets the user cancel.
 * The cancel button opens a yes/no dialog. When that dialog returns MSG_YES, the activity either
 * sends a LeaveRideShareOrderRequest as Gson JSON or calls CommandHandler.CANCEL_ORDER, each on a
 * background task. Which of the two runs, and which texts the button and dialog show, depends on
 * the static CurrentOrder.isRso flag together with a non-zero CurrentOrder.RsOrderId.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.LeaveRideShareOrderRequest;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.ui.DialogYesNoActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class ProgressDialogActivity extends Activity {
    private final String TAG = ProgressDialogActivity.class.getSimpleName();

    /**
     * Intent extra key holding the text to display.
     */
    public static final String EXTRA_MSG   = "$msg";


    private TextView txtMessage;
    private ImageView imgProgress;

    /**
     * Request code for the confirmation dialog, matched again in onActivityResult.
     */
    private final byte CODE_CONFIRM = 1;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);

        txtMessage  = this.findViewById(R.id.txt_msg);
        imgProgress = this.findViewById(R.id.img_spinner);

        // The button gets the leave label only when isRso is set and RsOrderId is non-zero;
        // otherwise the layout's own label stays.
        if (CurrentOrder.isRso && CurrentOrder.RsOrderId != 0) {
            Button btn =  this.findViewById(R.id.btn_cancel_order);
            btn.setText(R.string.btn_leave_rso);
        }
        // With no extras at all the message is empty; extras without EXTRA_MSG give the fallback
        // text instead.
        String msg= "";
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            msg = extras.getString(EXTRA_MSG, "no message");
        }

        txtMessage.setText(msg);

        // One full turn around the image's centre every 3000 ms, repeated forever at constant
        // speed because of the linear interpolator.
        RotateAnimation anim = new RotateAnimation(0.0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);

        imgProgress.setAnimation(anim);
        imgProgress.startAnimation(anim);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();
        finish();
    }

    public void click_btnCancelOrder(View view) {
        Log.d(TAG, "click_btnCancelOrder()");

        // wanna cancel?
        Intent confirmDialog = new Intent(this, DialogYesNoActivity.class);

        Bundle extras = new Bundle();
        extras.putString(DialogYesNoActivity.EXTRA_TITLE, getResources().getString(R.string.txt_cancel_title));
        // Same condition as in onCreate, so the dialog text matches the button label shown.
        if (CurrentOrder.isRso &&  CurrentOrder.RsOrderId != 0) {
            extras.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.msg_wanna_leave_rso));
        } else {
            extras.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.txt_cancel_description));
        }
        confirmDialog.putExtras(extras);

        startActivityForResult(confirmDialog, CODE_CONFIRM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");

        switch(requestCode) {
            case CODE_CONFIRM: {
                // confirmed with "yes"
                if (resultCode == DialogYesNoActivity.MSG_YES) {
                    // The condition is read again when the answer arrives, so if CurrentOrder
                    // changed while the dialog was open, the action follows the new state rather
                    // than the label the user saw.
                    if (CurrentOrder.isRso && CurrentOrder.RsOrderId != 0) {

                        Log.d(TAG, "LEAVE RSO");
                        LeaveRideShareOrderRequest request = new LeaveRideShareOrderRequest();
                        // Leaving sends only the shared order id; the cancel branch below sends no
                        // request object and logs an analytics event first.
                        request.OrderSharedId = CurrentOrder.RsOrderId;

                        SendCmdTask task = new SendCmdTask();
                        task.execute(request);

                    } else {
                        Log.d(TAG, "CANCEL ORDER");

                        sendGoogleAnalyticsEvent(GA_Events.MAIN_CANCEL_ORDER);

                        CancelOrderTask task = new CancelOrderTask();
                        task.execute();
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the screen name on the application's tracker, then sends an event in the main category
     * with the given action.
     */
    private void sendGoogleAnalyticsEvent(String action) {
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));

        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(ProgressDialogActivity.class.getSimpleName());

        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_MAIN)
                .setAction(action)
                .build();
        tracker.send(params);
    }

    /**
     * Runs the cancel call off the main thread; this activity receives no result from it.
     */
    private class CancelOrderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            CommandHandler.CANCEL_ORDER();
            return null;
        }
    }
    /**
     * Serializes only the first argument with Gson and sends the JSON text through
     * CommandHandler.sendCmd on a background thread.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {
        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            String strCmd = gson.toJson(msg[0]);

            CommandHandler.sendCmd(strCmd);
            return null;
        }
    }


}
