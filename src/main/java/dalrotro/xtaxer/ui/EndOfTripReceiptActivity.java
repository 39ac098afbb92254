/*
 * Shows the end-of-trip receipt passed in the EXTRA_RECEIPT extra: the from and to text, the fare
 * and a payment-method label. When the receipt has a shared order id, tapping the rating row opens
 * SetRatingActivity. An OK result with a rating is sent to the server as a SetRatingRequest on a
 * background task. The reply reaches CmdHandler through TPParser, which either shows the matching
 * rating icon or opens ErrorDialogActivity with the status text.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.EndOfTripEvent;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.SetRatingRequest;
import com.dranodor.core.tp.network.cmds.SetRatingResponse;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.tp.ui.RatingManager;
import dalrotro.xtaxer.tp.ui.SetRatingActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class EndOfTripReceiptActivity extends Activity {

	public static final String EXTRA_RECEIPT = "$receipt";

	private final String TAG = EndOfTripReceiptActivity.class.getSimpleName();

	private TextView txtFrom;
	private TextView txtTo;
	private TextView txtFare;
	private TextView txtPaymentMethod;
	private ImageView icRating;

	/**
	 * Null when the extra is missing. onActivityResult reads it without a check, but it is reached
	 * only through the rating row, which is set up only when a receipt exists.
	 */
	private EndOfTripEvent receipt;

	/**
	 * Request code that onActivityResult matches to recognise the rating screen's result.
	 */
	private final int CODE_RATING = 119;
	/**
	 * Rating from the last OK result, kept so CmdHandler can show its icon once the server
	 * confirms it; it is 0 if the result lacks EXTRA_RATE.
	 */
	private int pickedRating;

	private Handler handler = new CmdHandler();

	/**
	 * Turns the first command into JSON with Gson and hands it to CommandHandler off the main
	 * thread; the server's reply arrives separately through TPParser.
	 */
	private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {

		@Override
		protected Void doInBackground(CtMessage... params) {
			Gson gson = new Gson();
			String strCmd = gson.toJson(params[0]);
			CommandHandler.sendCmd(strCmd);
			return null;
		}
	}

	/**
	 * Created on the main thread with the activity, so it can update views. icRating is set only
	 * when the rating row exists, and a rating request can only start from that row.
	 */
	private class CmdHandler extends Handler {
		@Override
		public void handleMessage(Message inputMessage) {
			switch (inputMessage.what) {
			// set rating response
			case TPParser.MSG_SET_RATING:
				SetRatingResponse response = (SetRatingResponse) inputMessage.obj;
				if (response.isSuccess()) {
					icRating.setImageResource(RatingManager.getRatingIconId(pickedRating));
				} else {
					showErrorDialog(response.getStatus(EndOfTripReceiptActivity.this));
				}
				break;
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.setLocale(newBase));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove the default activity title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.end_of_trip);

		txtFrom = findViewById(R.id.txt_from);
		txtTo = findViewById(R.id.txt_to);
		txtFare = findViewById(R.id.txt_fare);
		txtPaymentMethod = findViewById(R.id.txt_payment_method);

		// getExtras must not be null here, so callers must always pass a bundle even if the
		// receipt in it is missing.
		receipt = (EndOfTripEvent) getIntent().getExtras().getSerializable(EXTRA_RECEIPT);

		if (receipt == null) {
			Log.e(TAG, "receipt is null");
		} else {
			txtFrom.setText(!TextUtils.isEmpty(receipt.From) ? receipt.From : "");
			txtTo.setText(!TextUtils.isEmpty(receipt.To) ? receipt.To : "");
			// Example: Price 12.5 and Currency "EUR" give "12.50 EUR"; the default locale chooses
			// the decimal sign, so some locales show "12,50 EUR".
			txtFare.setText(String.format(Locale.getDefault(), "%.2f %s", receipt.Price, receipt.Currency));

			// Codes 0, 1, 666 and any code not listed show the cash label; 3 shows mobility; 4 and
			// 100 show client card; 2, 5, 7 and 8 show bank; 6 shows the paytailor label.
			switch (receipt.PaymentType) {
			case 1:
			case 0:
			case 666:
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
				break;
			case 3:
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_mobility));
				break;
			case 4:
			case 100:
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_client_card));
				break;
			case 7:
			case 2:
			case 8:
			case 5:
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_bank));
				break;
			case 6:
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_paytailor));
				break;
			default:
				txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
				break;
			}

			// A zero SharedOrderId hides the rating row; otherwise the icon shows ic_next until a
			// rating is confirmed.
			if (receipt.SharedOrderId != 0) {
				icRating = findViewById(R.id.ic_rating);
				icRating.setImageResource(R.drawable.ic_next);

				findViewById(R.id.layout_rating).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sendGoogleAnalyticsEvent(GA_Events.RECEIPT_RATE_PRESS);
						Intent ratingIntent = new Intent(EndOfTripReceiptActivity.this,
								SetRatingActivity.class);

						Bundle b = new Bundle();
						b.putBoolean(SetRatingActivity.EXTRA_IS_CURRENT_ORDER, false);
						// The id sent is HistoryOrderId; SharedOrderId only decides whether rating
						// is offered.
						b.putLong(SetRatingActivity.EXTRA_ORDER_ID, receipt.HistoryOrderId);

						ratingIntent.putExtras(b);

						startActivityForResult(ratingIntent, CODE_RATING);
					}
				});
			} else {
				findViewById(R.id.layout_rating).setVisibility(View.GONE);
			}

			// Registered only when a receipt exists. shutdown removes it on back and on the close
			// and back buttons, onDestroy on any other way out.
			TPParser.setHandler(handler);
		}
	}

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
		TPParser.removeHandler(handler);
		super.onDestroy();
		finish();
	}

	public void click_btnBack(View v) {
		Log.d(TAG, "click_btnBack()");

		shutdown();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()");
		// Only an OK result from the rating screen sends a request; a cancelled rating leaves the
		// icon as it was.
		switch (requestCode) {

		case (CODE_RATING):
			if (resultCode == Activity.RESULT_OK) {
				pickedRating = data.getIntExtra(SetRatingActivity.EXTRA_RATE, 0);

				SetRatingRequest request = new SetRatingRequest();
				request.Rating = pickedRating;
				// Marks the rating as one for a past order, which matches the
				// EXTRA_IS_CURRENT_ORDER false given to the rating screen.
				request.isCurrentOrder = false;
				request.HistoricalOrderId = receipt.HistoryOrderId;

				sendGoogleAnalyticsEvent(GA_Events.RECEIPT_RATE_SET);
				SendCmdTask task = new SendCmdTask();
				task.execute(request);
			}

			break;

		}

	}

	/**
	 * Starts ErrorDialogActivity with the message as EXTRA_INFO and no title; this screen stays
	 * open underneath it.
	 */
	private void showErrorDialog(String msg) {
		Intent err = new Intent(this, ErrorDialogActivity.class);
		Bundle b = new Bundle();
		b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
		err.putExtras(b);
		startActivity(err);
	}

	/**
	 * Sends one event in the ACTION_RECEIPT category with the given action through the
	 * application's shared tracker.
	 */
	private void sendGoogleAnalyticsEvent(String action) {
		Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
		Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName(ReceiptActivity.class.getSimpleName());
		Map<String, String> hit = new HitBuilders.EventBuilder().setCategory(GA_Events.ACTION_RECEIPT).setAction(action).build();
		tracker.send(hit);
	}

	public void click_btnClose(View v) {
		Log.d(TAG, "click_btnClose()");

		shutdown();
		finish();
	}

}
