/*
 * Each button routes through checkForAgreement to the licence screen, and onActivityResult maps
 * the returned request code to the call, SMS or code path. The call and SMS paths hand off to the
 * dialer or messaging app, then schedule one shared TimerTask that sends CheckTelephoneRequest
 * through SendCmdTask until ReceiverHandler, registered with CommandParser in onCreate, gets the
 * success message. The code path relies on the result of RegistrationByCodeActivity instead. The
 * exit paths call shutdown, which unregisters the handler and cancels the timer, after which the
 * timer fields are null.
 */
package dalrotro.xtaxer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.CommandParser;
import com.dranodor.core.network.commands.CheckTelephoneRequest;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.cmds.GetProfileRequest;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.tp.ui.LicenceActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * Registration screen offering call, SMS or code registration, each started only after the licence
 * screen returns RESULT_OK. Call and SMS then poll the server until MSG_REGISTRATION_SUCCESS arrives or the
 * attempts run out.
 */
public class RegistrationActivity extends Activity {

	private final String TAG = "REGISTRATION";
	private Snackbar mSnackbar;

	/**
	 * Request code for the CALL_PHONE permission, matched in onRequestPermissionsResult.
	 */
	private final int REQUEST_CALL_PERMISSION = 10001;
	/**
	 * Request code for the dialer activity; its result is handled only by calling finishActivity.
	 */
	private final int REG_CALL = 600;

	/**
	 * Both in milliseconds: the first check runs 5 s after scheduling, then one every 5 s.
	 */
	private final int REG_CHECK_DELAY = 5000;
	private final int REG_CHECK_INTERVAL = 5000;

	/**
	 * Worked timing: checks go out at 5, 10, ... 50 s (iterations 0 to 9); the run at 55 s finds
	 * currentIteration == 10, shows the error and finishes.
	 */
	private final int REG_CHECK_CNT = 10;
	/**
	 * Only the timer task increments it and nothing resets it.
	 */
	private int currentIteration = 0;

	/**
	 * Agreement request codes tell onActivityResult which registration method to start after the
	 * licence screen returns.
	 */
	private final int CODE_CALL_AGREEMENT = 110;
	private final int CODE_SMS_AGREEMENT = 111;
	private final int CODE_CODE_AGREEMENT = 112;

	private final int CODE_REG_BY_CODE = 122;

	private TextView txtInfo = null;
	private LinearLayout layoutRegControlls = null;
	private LinearLayout layoutProg = null;

	/**
	 * Set by the call and SMS paths; ReceiverHandler reads it to choose the call or SMS success
	 * event.
	 */
	private boolean isCall = false;

	/**
	 * Both are created once in onCreate and nulled by shutdown; a TimerTask can be scheduled only
	 * once, so polling can start at most once per instance.
	 */
	private Timer timerRegCheck = null;
	private TimerTask timerRegCheckCallback = null;

	/**
	 * Created during construction on the main thread, so messages from CommandParser are handled
	 * on the main looper.
	 */
	private ReceiverHandler handler = new ReceiverHandler();

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.setLocale(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration);

		txtInfo = findViewById(R.id.label_info);
		txtInfo.setText(getString(R.string.txt_reg_info, getString(R.string.app_name)));

		layoutRegControlls = findViewById(R.id.layout_reg_controlls);
		layoutProg = findViewById(R.id.layout_prog);

		timerRegCheck = new Timer();
		// Runs on the Timer's own background thread, not the UI thread.
		timerRegCheckCallback = new TimerTask() {
			@Override
			public void run() {
				if (currentIteration < REG_CHECK_CNT) {
					SendCmdTask task = new SendCmdTask();
					task.execute(new CheckTelephoneRequest());
					currentIteration++;
				} else {
					// Attempts exhausted: report failure, stop polling and close the screen.
					showErrorDialog(getString(R.string.msg_err_reg_error));

					shutdown();

					finish();
				}
			}
		};

		// Registration responses reach this activity only while the handler is registered;
		// shutdown removes it.
		CommandParser.setRegCmdHandler(handler);
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		// Stops polling before the back navigation finishes the activity.
		shutdown();
		super.onBackPressed();
		finish();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Covers any exit that skipped the other shutdown calls; the timer fields are null-checked
		// and nulled, so a repeated call skips them.
		shutdown();
		super.onDestroy();
		finish();
	}

	private void shutdown() {
		Log.d(TAG, "shutdown()");
		CommandParser.removeRegCmdHandler();
		if (timerRegCheckCallback != null) {
			timerRegCheckCallback.cancel();
			timerRegCheckCallback = null;
		}

		if (timerRegCheck != null) {
			timerRegCheck.cancel();
			// purge drops the cancelled task from the timer's queue.
			timerRegCheck.purge();
			timerRegCheck = null;
		}
	}

	private void makeRegistrationCall() {
		isCall = true;
		sendGoogleAnalyticsEvent(GA_Events.REG_CALL);

		layoutProg.setVisibility(View.VISIBLE);
		layoutRegControlls.setVisibility(View.GONE);
		txtInfo.setText(getString(R.string.txt_registering));
		// The launching intent must carry extras with a dtmf string; the tones are appended to the
		// number after a comma.
		String dtmfTones = getIntent().getExtras().getString("dtmf");

		Log.d(TAG, "Sending dtmf: " + dtmfTones);
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + XConfiguration.getRegCallNumber() + "," + dtmfTones));
		// Without the permission this defers to requestCallPermission; on grant
		// onRequestPermissionsResult calls this method again, so isCall, the REG_CALL event and
		// the progress UI are set a second time.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			requestCallPermission();
		} else {
			startActivityForResult(i, REG_CALL);
			// Polling starts only once the dialer has been launched.
			timerRegCheck.schedule(timerRegCheckCallback, REG_CHECK_DELAY, REG_CHECK_INTERVAL);
		}
	}

	private void makeRegistrationSms() {
		String dtmfTones = getIntent().getExtras().getString("dtmf");

		Log.d(TAG, "Sending dtmf: " + dtmfTones);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("smsto:"));

		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("address", XConfiguration.getRegSmsNumber());
		intent.putExtra("sms_body", dtmfTones);
		intent.putExtra("exit_on_sent", true);
		// If no app can handle the intent, the method returns before any state changes, leaving
		// the choice buttons visible.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			showErrorDialog(getString(R.string.msg_err_sms_unable));
			return;
		}

		isCall = false;
		sendGoogleAnalyticsEvent(GA_Events.REG_SMS);

		layoutProg.setVisibility(View.VISIBLE);
		layoutRegControlls.setVisibility(View.GONE);
		txtInfo.setText(getString(R.string.txt_registering));
		timerRegCheck.schedule(timerRegCheckCallback, REG_CHECK_DELAY, REG_CHECK_INTERVAL);
	}

	private void makeRegistrationByCode() {
		// The outcome comes back to onActivityResult under CODE_REG_BY_CODE.
		startActivityForResult(new Intent(this, RegistrationByCodeActivity.class), CODE_REG_BY_CODE);
	}

	// ///////////////////// UI
	// methods//////////////////////////

	private void checkForAgreement(int code) {
		// The licence screen returns with the same request code, so its result selects the
		// registration method.
		startActivityForResult(new Intent(this, LicenceActivity.class), code);
	}

	public void selectRegSms(View view) {
		Log.d(TAG, "click select sms");
		checkForAgreement(CODE_SMS_AGREEMENT);
	}

	public void selectRegCall(View view) {
		Log.d(TAG, "click select call");
		checkForAgreement(CODE_CALL_AGREEMENT);
	}

	public void selectRegCode(View view) {
		Log.d(TAG, "click select code");
		// The code path logs its event at click time, while call and SMS log theirs only after the
		// licence is accepted.
		sendGoogleAnalyticsEvent(GA_Events.REG_CODE);
		checkForAgreement(CODE_CODE_AGREEMENT);
	}

	public void btnCancelClick(View view) {
		Log.d(TAG, "click cancel");
		sendGoogleAnalyticsEvent(GA_Events.REG_CANCEL);
		shutdown();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any agreement result other than RESULT_OK does nothing, so the screen stays as it was.
		switch (requestCode) {
		case CODE_CALL_AGREEMENT:
			if (resultCode == RESULT_OK) {
				makeRegistrationCall();
			}
			break;
		case CODE_SMS_AGREEMENT:
			if (resultCode == RESULT_OK) {
				makeRegistrationSms();
			}
			break;
		case CODE_CODE_AGREEMENT:
			if (resultCode == RESULT_OK) {
				makeRegistrationByCode();
			}
			break;
		case CODE_REG_BY_CODE:
			if (resultCode == RESULT_OK) {
				sendGoogleAnalyticsEvent(GA_Events.REG_CODE_SUCCESS);
				SendCmdTask task = new SendCmdTask();
				// Requests the profile in the background; the activity finishes without waiting
				// for the task.
				task.execute(new GetProfileRequest());

				shutdown();
				finish();
			}
			break;
		case REG_CALL:
			// Closes the dialer activity started with REG_CALL.
			finishActivity(REG_CALL);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the message in a separate dialog activity, passed under EXTRA_INFO.
	 */
	private void showSuccessDialog(String msg) {
		Intent intent = new Intent(this, SuccessDialogActivity.class);
		Bundle b = new Bundle();
		b.putString(SuccessDialogActivity.EXTRA_INFO, msg);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void showErrorDialog(String msg) {
		Intent intent = new Intent(this, ErrorDialogActivity.class);
		Bundle b = new Bundle();
		b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
		intent.putExtras(b);
		startActivity(intent);
	}

	// ///////////////////////////////////////////////
	// services communication
	// ///////////////////////////////////////////////

	private class ReceiverHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: log the matching event, request the profile, show the success dialog and
			// close the screen.
			case CommandParser.MSG_REGISTRATION_SUCCESS: // registration confirmed
				if (isCall) {
					sendGoogleAnalyticsEvent(GA_Events.REG_CALL_SUCCESS);
				} else {
					sendGoogleAnalyticsEvent(GA_Events.REG_SMS_SUCCESS);
				}

				// request profile
				SendCmdTask task = new SendCmdTask();
				task.execute(new GetProfileRequest());
				
				showSuccessDialog(getString(R.string.msg_reg_success));
				shutdown();
				finish();
				break;
			default:
				break;
			}
		}
	}
	
	private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {

		@Override
		protected Void doInBackground(CtMessage... msg) {
			Gson gson = new Gson();
			// Only the first argument is serialized to JSON and sent; any further arguments are
			// ignored.
			String strCmd = gson.toJson(msg[0]);
			CommandHandler.sendCmd(strCmd);
			return null;
		}
	}

	/////////////////////////////////////////////////////////////
	//////////// Google Analytics
	/////////////////////////////////////////////////////////////
	
	private void sendGoogleAnalyticsEvent(String action) {
		Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));

		// Requires DranoDorApplication to be the application class, or the cast throws
		// ClassCastException.
		DranoDorApplication application = (DranoDorApplication) getApplication();
		// The application keeps a single tracker, so each event here reuses it.
		Tracker tracker = application.getDefaultTracker();

		tracker.setScreenName(RegistrationActivity.class.getSimpleName());
		// Each event goes under the registration category with the given action name.
		Map<String, String> params = new HitBuilders.EventBuilder().setCategory(GA_Events.ACTION_REGISTRATION).setAction(action).build();
		tracker.send(params);
	}

	
	/////////////////////////////////////////////////////////////
	//////////// Android 6.0 permissions
	/////////////////////////////////////////////////////////////

	private void requestCallPermission() {
		Log.d(TAG, "checking call permissions");

		// Holds one permission; the loops below work for any length.
		String[] callPermissions = { Manifest.permission.CALL_PHONE };
		final List<String> notGrantedPermissions = new ArrayList<String>();

		for (String p : callPermissions) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				Log.w(TAG, p + " is not granted!");
				notGrantedPermissions.add(p);
			}
		}

		if (notGrantedPermissions.size() > 0) {
			boolean explanationRequired = false;
			// Once any permission needs a rationale the flag stays true: for [false, true] or
			// [true, false] the result is true.
			for (String p : notGrantedPermissions) {
				if (explanationRequired || ActivityCompat.shouldShowRequestPermissionRationale(this, p))
					explanationRequired = true;
				else
					explanationRequired = false;
			}
			// The snackbar only adds a retry action; the request below is sent whether or not it
			// is shown.
			if (explanationRequired) {
				Log.d(TAG, "explanation required...");

				if (mSnackbar != null && mSnackbar.isShown())
					mSnackbar.dismiss();

				// LENGTH_INDEFINITE keeps it on screen until dismissed, which happens when the
				// permission result arrives.
				mSnackbar = Snackbar.make(findViewById(R.id.layout_container), getString(R.string.msg_grant_permission_call_phone), Snackbar.LENGTH_INDEFINITE)
						.setAction(getString(R.string.title_enable_permission), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ActivityCompat.requestPermissions(RegistrationActivity.this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]),
										REQUEST_CALL_PERMISSION);
							}
						});
				mSnackbar.show();

			}

			Log.d(TAG, "requesting...");
			ActivityCompat.requestPermissions(this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), REQUEST_CALL_PERMISSION);
		} else {
			// All permissions already granted, so the call proceeds directly.
			makeRegistrationCall();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = false;
		switch (requestCode) {
		case REQUEST_CALL_PERMISSION: {
			// Empty result arrays leave granted false.
			granted = grantResults.length > 0;
			String notGrantedPermissions = "";
			for (int i = 0; i < permissions.length; i++) {
				// Example: CALL_PHONE denied makes granted false and notGrantedPermissions
				// "android.permission.CALL_PHONE\n", which the dialog shows.
				granted = granted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
				notGrantedPermissions += grantResults[i] == PackageManager.PERMISSION_GRANTED ? "" : permissions[i] + "\n";
			}

			if (granted) {
				Log.d(TAG, String.format("Permission %s granted!", permissions[0]));
				if (mSnackbar != null)
					mSnackbar.dismiss();
				makeRegistrationCall();
			} else {
				// the request may be interrupted, leaving the arrays empty
				Log.e(TAG, String.format("Permission %s NOT granted! Exit.", permissions.length > 0 ? permissions[0] : ""));

				if (mSnackbar != null)
					mSnackbar.dismiss();

				// Polling is stopped before the dialog; it cannot be cancelled, so only its OK
				// button, which finishes the activity, dismisses it.
				shutdown();

				// dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The empty message set first is replaced by the later setMessage call.
				builder.setMessage("").setTitle(getString(android.R.string.dialog_alert_title)).setMessage(getString(R.string.msg_please_grant_permissions_feature, notGrantedPermissions))
						.setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert)).setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
								RegistrationActivity.this.finish();
							}
						});

				Dialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

			break;
		}
		default:
			break;
		}
	}
}
