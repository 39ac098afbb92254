/*
 * Shows the main menu, choosing which items to show from the registration state and the session
 * id, and sends a profile request when it opens. Network replies reach CmdHandler through TPParser
 * and, during registration, through CommandParser. Outgoing commands are turned into JSON and sent
 * off the main thread by SendCmdTask. Most menu taps call shutdown to detach both handlers before
 * opening another screen, and onResume attaches the TPParser handler again on return. Registration
 * is two steps: a telephone check request, then a MSG_DTMF_AVAILABLE reply that opens
 * RegistrationActivity, whose result closes this menu.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.CommandParser;
import com.dranodor.core.network.commands.CheckTelephoneRequest;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.GetProfileRequest;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.RegistrationActivity;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.RideSharingOrdersActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class MainMenuRegisteredActivity extends Activity {
	private final String TAG = MainMenuRegisteredActivity.class.getSimpleName();

	/**
	 * Request codes read in onActivityResult. CODE_HISTORY is used by both the order history and
	 * the ride-sharing orders screens, so both results go through the same branch.
	 */
	private final int CODE_REG = 100;
	private final int CODE_HISTORY = 300;

	/**
	 * One CmdHandler instance is shared by TPParser and CommandParser. It is built in the
	 * constructor with no looper argument, so it handles messages on the thread that creates the
	 * activity.
	 */
	private Handler handler;

	public MainMenuRegisteredActivity() {
		super();

		handler = new CmdHandler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu_reg);
		// The RSO item and its spacer are only switched on here. When the company has no RSO
		// support, they keep the visibility the layout gives them.
		if (TPProfile.isRegistered()) {
			findViewById(R.id.layout_profile).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_registration).setVisibility(View.GONE);
			findViewById(R.id.layout_mycards).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_history).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_about).setVisibility(View.VISIBLE);

			if(CompanyManager.hasRsoSupport()) {
				Log.d(TAG, "Enabling RSO menu item...");
				findViewById(R.id.layout_rso).setVisibility(View.VISIBLE);
				findViewById(R.id.spacer_rso).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.layout_profile).setVisibility(View.GONE);
			findViewById(R.id.layout_registration).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_mycards).setVisibility(View.GONE);
			findViewById(R.id.layout_history).setVisibility(View.GONE);
			findViewById(R.id.layout_about).setVisibility(View.GONE);
			findViewById(R.id.layout_rso).setVisibility(View.GONE);
		}

		// A zero session id overrides the branch above and hides every listed item whatever the
		// registration state. Items not named here, such as settings, keep their layout
		// visibility.
		if (XConfiguration.sessId == 0) {
			findViewById(R.id.layout_profile).setVisibility(View.GONE);
			findViewById(R.id.layout_registration).setVisibility(View.GONE);
			findViewById(R.id.layout_mycards).setVisibility(View.GONE);
			findViewById(R.id.layout_history).setVisibility(View.GONE);
			findViewById(R.id.layout_about).setVisibility(View.GONE);
			findViewById(R.id.layout_rso).setVisibility(View.GONE);
		}

		// The handler is installed before the request is sent, so any reply TPParser routes to it
		// arrives at this activity.
		TPParser.setHandler(handler);
		SendCmdTask task = new SendCmdTask();
		task.execute(new GetProfileRequest());


	}

	/**
	 * Detaches this activity from both parsers so later replies are no longer delivered to its
	 * handler. Only the TPParser handler is restored, in onResume.
	 */
	private void shutdown() {
		TPParser.removeHandler();
		CommandParser.removeRegCmdHandler();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		shutdown();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onResume() {
		// Re-attaches the TPParser handler after another screen was opened with shutdown. The
		// CommandParser handler is set only by the registration tap.
		super.onResume();
		TPParser.setHandler(handler);
	}

	public void click_btnBack(View view) {
		Log.d(TAG, "click_btnBack()");
		shutdown();
		finish();
	}

	public void click_btnProfile(View view) {
		Log.d(TAG, "click_btnProfile()");
		shutdown();
		sendGoogleAnalyticsEvent(GA_Events.MENU_PROFILE);
		startActivity(new Intent(this, ProfileDetailsActivity.class));
	}

	/**
	 * This does not call shutdown, because the telephone check reply must come back here as
	 * MSG_DTMF_AVAILABLE.
	 */
	public void click_btnRegistration(View view) {
		Log.d(TAG, "click_btnRegistration()");
		sendGoogleAnalyticsEvent(GA_Events.MENU_REGISTRATION);
		// The handler must be registered before the request goes out, or the MSG_DTMF_AVAILABLE
		// reply has no receiver here.
		CommandParser.setRegCmdHandler(handler);
		SendCmdTask task = new SendCmdTask();
		task.execute(new CheckTelephoneRequest());
	}

	public void click_btnOrderHistory(View view) {
		Log.d(TAG, "click_btnOrderHistory()");
		shutdown();
		sendGoogleAnalyticsEvent(GA_Events.MENU_HISTORY);
		startActivityForResult(new Intent(this, OrderHistoryActivity.class), CODE_HISTORY);
	}

	public void click_btnMyCards(View view) {
		Log.d(TAG, "click_btnMyCards()");
		shutdown();
		sendGoogleAnalyticsEvent(GA_Events.MENU_CARDS);
		startActivity(new Intent(this, MyCardsActivity.class));
	}

	public void click_btnSettings(View view) {
		Log.d(TAG, "click_btnSettings()");
		shutdown();
		sendGoogleAnalyticsEvent(GA_Events.MENU_SETTINGS);
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void click_btnAbout(View view) {
		Log.d(TAG, "click_btnAbout()");
		// Unlike the other items, this does not call shutdown, so the TPParser handler stays
		// attached while the licence is shown read-only.
		sendGoogleAnalyticsEvent(GA_Events.MENU_ABOUT);

		Bundle extras = new Bundle();
		extras.putBoolean(LicenceActivity.EXTRA_READONLY, true);

		Intent intent = new Intent(this, LicenceActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	public void click_btnRSO(View view) {
		Log.d(TAG, "click_btnRSO()");
		shutdown();
		sendGoogleAnalyticsEvent(GA_Events.MENU_RSO);
		// Opened with CODE_HISTORY, so a RESULT_CREATE from this screen is passed on to this
		// menu's caller by onActivityResult.
		startActivityForResult(new Intent(this, RideSharingOrdersActivity.class), CODE_HISTORY);
	}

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()");
		// CODE_REG closes the menu whatever the result. Under CODE_HISTORY, RESULT_OK closes it,
		// and RESULT_CREATE is first copied into this activity's own result so the caller sees it.
		// For example, a RESULT_CANCELED from order history leaves the menu open.
		switch (requestCode) {
			case CODE_REG: {
				finish();
				break;
			}

			case CODE_HISTORY: {
				if (resultCode == Activity.RESULT_OK) {
					shutdown();
					finish();
				} else if (resultCode == RideSharingOrdersActivity.RESULT_CREATE) {
					setResult(resultCode);
					shutdown();
					finish();
				}
				break;
			}

			default:
				break;
		}
	}

	private void refreshLocale() {
		Log.d(TAG, String.format("refreshLocale(%s)", LocaleManager.getLocale(getResources()).getLanguage()));
		((TextView) findViewById(R.id.txt_title)).setText(R.string.label_menu_title);
		((TextView) findViewById(R.id.label_profile)).setText(R.string.label_my_profile);
		((TextView) findViewById(R.id.label_registration)).setText(R.string.label_registration);
		((TextView) findViewById(R.id.label_my_cards)).setText(R.string.label_my_cards);
		((TextView) findViewById(R.id.label_order_history)).setText(R.string.label_order_history);
		((TextView) findViewById(R.id.label_settings)).setText(R.string.label_settings);
		((TextView) findViewById(R.id.label_about)).setText(R.string.label_about);
	}

	/**
	 * Sets the screen name to this class's simple name before each hit, so every menu event is
	 * tagged with this screen under the ACTION_MENU category.
	 */
	private void sendGoogleAnalyticsEvent(String action) {
		Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));

		Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName(MainMenuRegisteredActivity.class.getSimpleName());
		Map<String, String> params = new HitBuilders.EventBuilder().setCategory(GA_Events.ACTION_MENU).setAction(action).build();
		tracker.send(params);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the locale from LocaleManager before any resources are read,
		// so the layout inflated in onCreate uses that language.
		super.attachBaseContext(LocaleManager.setLocale(base));
		Log.d(TAG, "attachBaseContext");
	}

	private class CmdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Order history replies are received but ignored here.
				case TPParser.MSG_ORDER_HISTORY: {
					break;
				}

				case CommandParser.MSG_DTMF_AVAILABLE: {
					// The registration handler is removed first, so only the first DTMF reply
					// starts registration. msg.obj must be a String; it is passed on under the
					// "dtmf" key.
					CommandParser.removeRegCmdHandler();
					final Bundle bundle = new Bundle();
					final String dtmf = (String) msg.obj;
					bundle.putString("dtmf", dtmf);

					Intent regIntent = new Intent(MainMenuRegisteredActivity.this, RegistrationActivity.class);
					regIntent.putExtras(bundle);
					startActivityForResult(regIntent, CODE_REG);
					XConfiguration.REG_IN_PROGRESS = true;
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Serializes only the first argument with Gson and sends it from a background thread. Any
	 * further arguments are ignored, and no result comes back to the UI.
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
