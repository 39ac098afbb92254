/*
 * Shows two collapsible lists: bank cards fetched from the server and client cards taken from the
 * profile. At most one list is open at a time. On create it attaches CmdHandler to TPParser and,
 * if the company supports LPB payment, requests the bank card list; the reply refreshes the bank
 * adapter. Adding a card opens token registration, and the returned card is sent as a registration
 * request. A successful registration reply triggers a new list request, so the list updates
 * through the same reply path.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.lpb.structures.DataType;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.BankCardRegistrationRequest;
import com.dranodor.core.tp.network.cmds.BankCardRegistrationResponse;
import com.dranodor.core.tp.network.cmds.GetBankCardsRequest;
import com.dranodor.core.tp.network.cmds.GetBankCardsResponse;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.lpb.ui.TokenRegistrationActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class MyCardsActivity extends Activity {
	private final String TAG = MyCardsActivity.class.getSimpleName();

	private final int CODE_TOKEN = 1;

	private Handler handler;

	private ListView listBankCards;
	private ListView listClientCards;

	private ImageView icBankArrow;
	private ImageView icClientArrow;

	private View btnAddBankCard;

	private BankCardsArrayAdapter bankCardsAdapter;
	private ClientCardsArrayAdapter clientCardsAdapter;

	/**
	 * Both start false. Each click handler clears the other flag when it opens its own list, so at
	 * most one is ever true.
	 */
	private boolean isBankListOpened;
	private boolean isClientListOpened;

	/**
	 * Cleared in onCreate when the company lacks LPB payment support. While false, the bank list
	 * and add button stay hidden and no card list is requested.
	 */
	private boolean isBankCardsAllowed;

	public MyCardsActivity() {
		super();

		handler = new CmdHandler();
		isBankListOpened = false;
		isClientListOpened = false;

		isBankCardsAllowed = true;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.setLocale(base));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_cards);

		listBankCards = findViewById(R.id.list_cards);
		// Starts from the cards already held in TPProfile. The server reply later replaces them
		// through refreshCards.
		bankCardsAdapter = new BankCardsArrayAdapter(this, TPProfile.LpbCards);
		listBankCards.setAdapter(bankCardsAdapter);

		listClientCards = findViewById(R.id.list_client_cards);
		// Client cards are read once from the profile here; no shown reply updates them.
		clientCardsAdapter = new ClientCardsArrayAdapter(this, TPProfile.getAllClientCards());
		listClientCards.setAdapter(clientCardsAdapter);

		btnAddBankCard = findViewById(R.id.btn_addBankCard);

		icBankArrow = findViewById(R.id.ic_bank_arrow);
		icClientArrow = findViewById(R.id.ic_client_arrow);

		if(!CompanyManager.hasLpbPaymentSupport()) {
			isBankCardsAllowed = false;
			findViewById(R.id.btn_lpb_cards).setVisibility(View.GONE);
		}

		// Must run after the views above are looked up, because it sets their visibility and icons
		// directly.
		refreshListVisibility();

		TPParser.setHandler(handler);

		if(isBankCardsAllowed) {
			SendCmdTask task = new SendCmdTask();
			task.execute(new GetBankCardsRequest());
		}
	}

	private void refreshListVisibility() {
		// The bank list opens only if it is both allowed and toggled open. For example, allowed
		// false with opened true still hides the list and the add button and shows the "next"
		// arrow.
		if (isBankCardsAllowed && isBankListOpened) {
			listBankCards.setVisibility(View.VISIBLE);
			btnAddBankCard.setVisibility(View.VISIBLE);
			icBankArrow.setImageResource(R.drawable.ic_down);
		} else {
			listBankCards.setVisibility(View.GONE);
			btnAddBankCard.setVisibility(View.GONE);
			icBankArrow.setImageResource(R.drawable.ic_next);
		}

		if (isClientListOpened) {
			listClientCards.setVisibility(View.VISIBLE);
			icClientArrow.setImageResource(R.drawable.ic_down);
		} else {
			listClientCards.setVisibility(View.GONE);
			icClientArrow.setImageResource(R.drawable.ic_next);
		}
	}

	/**
	 * Only the TPParser handler is detached; this screen never registers with CommandParser.
	 */
	private void shutdown() {
		TPParser.removeHandler();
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

	public void click_btnBack(View view) {
		Log.d(TAG, "click_btnBack()");
		shutdown();
		finish();
	}

	public void click_btnBankCards(View view) {
		Log.d(TAG, "click_btnBankCards()");
		// Example: with the client list open, tapping here sets bank to true and client to false,
		// then redraws both lists.
		isBankListOpened = !isBankListOpened;
		if (isBankListOpened) {
			isClientListOpened = false;
		}
		refreshListVisibility();
	}

	public void click_btnClientCards(View view) {
		Log.d(TAG, "click_btnBankCards()");
		isClientListOpened = !isClientListOpened;
		if (isClientListOpened) {
			isBankListOpened = false;
		}
		refreshListVisibility();
	}

	public void click_btnAddBankCard(View view) {
		Log.d(TAG, "click_btnBankCards()");
		sendGoogleAnalyticsEvent(GA_Events.CARDS_ADD_BANK);

		// Token registration is offered only when the bank payment type is 1 and a payment config
		// exists. In every other case an error dialog shows the feature-unavailable text.
		if(TPProfile.BankPaymentType == 1 && TPProfile.BankPaymentConfig != null) {
			startActivityForResult(new Intent(this, TokenRegistrationActivity.class), CODE_TOKEN);
		} else {
			showErrorDialog(getString(R.string.msg_err_feature_unavailable));
		}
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

	/**
	 * On RESULT_OK the result must carry a DataType under "$datatype". Its card is sent for
	 * registration, and the reply arrives as MSG_BANK_CARD_REGISTRATION.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CODE_TOKEN: {
				// Any result other than RESULT_OK, such as a cancel, sends nothing and leaves the
				// list as it is.
				if(resultCode == Activity.RESULT_OK) {
					Log.i(TAG, "token reg result");
					DataType dt = (DataType) data.getExtras().getSerializable(TokenRegistrationActivity.EXTRA_DT);
					BankCardRegistrationRequest request = new BankCardRegistrationRequest();
					request.Card = dt.getCard();

					SendCmdTask task = new SendCmdTask();
					task.execute(request);
				}
				break;
			}

			default:
				break;
		}
	}

	private void sendGoogleAnalyticsEvent(String action) {
		Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));

		Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName(MyCardsActivity.class.getSimpleName());
		// Events from this screen are tagged with the ACTION_CARDS category and this class's
		// simple name as the screen name.
		Map<String, String> params = new HitBuilders.EventBuilder().setCategory(GA_Events.ACTION_CARDS).setAction(action).build();
		tracker.send(params);
	}

	private class CmdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case TPParser.MSG_BANK_CARDS_LIST: {
					Log.i(TAG, "card list received");
					GetBankCardsResponse response = (GetBankCardsResponse) msg.obj;
					// On success the adapter's cards are replaced by the reply's cards. On failure
					// the numeric error code itself is shown as the dialog text.
					if (response.isSuccess()) {
						Log.i(TAG, "card list ok");
						bankCardsAdapter.refreshCards(response.Cards);
					} else {
						Log.e(TAG, "card list error = " + response.ErrorCode);
						showErrorDialog(String.valueOf(response.ErrorCode));
					}
					break;
				}

				// On success the card list is requested again, so the adapter is refreshed by the
				// following MSG_BANK_CARDS_LIST reply. On failure the raw error code is the dialog text.
				case TPParser.MSG_BANK_CARD_REGISTRATION: {
					Log.i(TAG, "card registration response received");
					BankCardRegistrationResponse response = (BankCardRegistrationResponse) msg.obj;
					if (response.isSuccess()) {
						Log.i(TAG, "registration ok");
						// The success event is sent before the new list request, so it is logged
						// even if the refreshed list fails.
						sendGoogleAnalyticsEvent(GA_Events.CARDS_ADD_BANK_SUCCESS);
						SendCmdTask task = new SendCmdTask();
						task.execute(new GetBankCardsRequest());
					} else {
						Log.e(TAG, "registration error = " + response.ErrorCode);
						showErrorDialog(String.valueOf(response.ErrorCode));
					}
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Same as the menu's sender: only msg[0] is serialized to JSON with Gson and sent from a
	 * background thread, and no result is returned.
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
