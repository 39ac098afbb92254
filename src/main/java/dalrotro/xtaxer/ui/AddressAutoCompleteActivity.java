/*
 * Lets the user type an address and pick one of the server's matches for it. Each text change
 * stores the text and restarts a 500 ms timer on the main-thread handler, so only the last change
 * in a burst of typing triggers a search. The timer sends a search request off the main thread,
 * and the reply comes back through TPParser to the same handler, which refills the drop-down list.
 * Picking an entry returns it to the caller when it differs from the address passed in. Every exit
 * path calls shutDown to unregister from TPParser and cancel any pending search.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.AddressesSearchRequest;
import com.dranodor.core.tp.network.cmds.AddressesSearchResponse;
import com.dranodor.core.tp.network.cmds.FIND_ADDRESS;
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

public class AddressAutoCompleteActivity extends Activity implements TextWatcher {

	private final String TAG = AddressAutoCompleteActivity.class.getSimpleName();
	public static final String EXTRA_ADDRESS = "$address";
	/**
	 * Length the filter's input must exceed, more than 10 characters, before the filter logs a
	 * search; the filter itself never starts one.
	 */
	private static final int ADDRESS_TRESHOLD = 10;

	/**
	 * Built when the activity is constructed, so it is bound to the main thread's looper; it both
	 * runs the delayed timerTask and receives search results from TPParser, so all of its work may
	 * touch views.
	 */
	private CmdHandler handler = new CmdHandler();
	/**
	 * Latest text saved by onTextChanged; timerTask reads it when it fires, so the request uses
	 * the text from the last change, not from when the timer was first set.
	 */
	private String textToSearch = "";

	/**
	 * Address passed in by the caller, possibly null; it fills the field at start, stops a search
	 * for its unchanged text and decides whether a picked result counts as new.
	 */
	private Addr addressToChange;

	private ArrayAdapter<FIND_ADDRESS> autoCompleteResultArrayAdapter;
	private Filter filter;
	private AutoCompleteTextView txtAutoComplete;

	private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FIND_ADDRESS addr = autoCompleteResultArrayAdapter.getItem(position);

			Log.d(TAG, "selected address: " + addr.toString());
			sendGoogleAnalyticsEvent(GA_Events.ADDR_AUTO_CHOOSE);

			if (addressToChange != null) {
				// Example: an original address with city A, street B and home 5, and a picked
				// result with CITY A, STREET B and BUILDING 5, sets no result and only exits. The
				// equals calls are made on the result's fields, so those must not be null.
				if (!(addr.CITY.equals(addressToChange.getCity()) &&
						addr.STREET.equals(addressToChange.getStreet()) &&
						addr.BUILDING.equals(addressToChange.getHome()))) {
					// address differs from the original one
					returnResult(addr);
				}
			} else {
				returnResult(addr);
			}

			// Reached on both branches, so the screen closes after any pick.
			simpleExit();
		}
	};

	public EditText txtStreet;
	public EditText txtHouse;

	/**
	 * Posted through handler, so it runs on the main thread; it asks for at most 5 matches and
	 * moves the network send to SendCmdTask.
	 */
	private final Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			Log.w(TAG, "executing callback");
			Log.d(TAG, "requesting search for: " + textToSearch);
			AddressesSearchRequest request = new AddressesSearchRequest();
			request.SEARCH_STRING = textToSearch;
			request.MAX_COUNT = 5;
			SendCmdTask task = new SendCmdTask();
			task.execute(request);
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.setLocale(newBase));
		Log.d(TAG, "attachBaseContext");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_autocomplete);

		// getExtras returns null when the intent has no extras, so callers must always pass a
		// bundle; the address inside it may be absent.
		addressToChange = (Addr) getIntent().getExtras().getSerializable(EXTRA_ADDRESS);

		// getFilter reads the filter field at call time; that field is assigned below, before
		// setAdapter gives the adapter to the view.
		autoCompleteResultArrayAdapter = new ArrayAdapter<FIND_ADDRESS>(this, R.layout.auto_complete_result_item) {
			@Override
			public Filter getFilter() {
				return filter;
			}
		};

		txtAutoComplete = findViewById(R.id.autoCompleteTextView1);

		// performFiltering returns null and publishResults does nothing, so filtering never
		// changes the list; its entries come only from CmdHandler.
		filter = new Filter() {
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			}

			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				Log.i("Filter", "Filter:"
						+ charSequence + " thread: " +Thread.currentThread());

				if(charSequence != null && charSequence.length() > ADDRESS_TRESHOLD) {
					Log.i("Filter", "doing a search ..");
				}

				return null;
			}
		};

		txtAutoComplete.setAdapter(autoCompleteResultArrayAdapter);
		txtAutoComplete.addTextChangedListener(this);
		txtAutoComplete.setOnItemClickListener(resultClickListener);

		// Routes autocomplete responses to this screen's handler; shutDown must undo this before
		// the screen goes away.
		TPParser.setAutocompleteHandler(handler);

		init();
	}

	private void init() {
		if (addressToChange != null) {
			// Setting the text fires onTextChanged, which returns early because the text equals
			// addressToChange.toString(), so no search runs for the filled-in value.
			txtAutoComplete.setText(addressToChange.toString());
		}
		txtAutoComplete.requestFocus();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		shutDown();
	}

	@Override
	public void onDestroy() {
		shutDown();
		super.onDestroy();
		finish();
	}

	/**
	 * Can run more than once on one way out, for example from returnResult and again from
	 * onDestroy.
	 */
	private void shutDown() {
		TPParser.removeAutocompleteHandler();
		handler.removeCallbacks(timerTask);
	}

	/**
	 * The result under EXTRA_ADDRESS is the picked FIND_ADDRESS, not an Addr like the one passed
	 * in.
	 */
	private void returnResult(FIND_ADDRESS adjustedAddress) {
		Intent intent = new Intent();
		Bundle b = new Bundle();

		b.putSerializable(EXTRA_ADDRESS, adjustedAddress);

		intent.putExtras(b);
		setResult(Activity.RESULT_OK, intent);

		shutDown();
		finish();
	}

	private void simpleExit() {
		setResult(Activity.RESULT_CANCELED);
		shutDown();
		finish();
	}

	public void click_btnClear(View v) {
		Log.w(TAG, "click_btnClear()");
		// The empty text makes onTextChanged return at once, so the removeCallbacks below is what
		// cancels a search still pending from earlier typing.
		txtAutoComplete.setText("");
		handler.removeCallbacks(timerTask);
		Log.w(TAG, "clear adapter");
		autoCompleteResultArrayAdapter.clear();
	}

	public void click_btnBack(View v) {
		simpleExit();
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		// empty
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		String txt = txtAutoComplete.getText().toString();

		if (TextUtils.isEmpty(txt)) {
			return;
		}

		if (addressToChange != null && txt.equals(addressToChange.toString())) {
			return;
		}

		// Example: typing "Main" and then "Main S" within 500 ms removes the first pending task,
		// so one request for "Main S" goes out 500 ms after the last change.
		textToSearch = txt;
		handler.removeCallbacks(timerTask);
		handler.postDelayed(timerTask, 500);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// empty
	}

	/**
	 * Sends one event in the ACTION_ADDRESS_AUTO category with the given action through the
	 * application's shared tracker.
	 */
	private void sendGoogleAnalyticsEvent(String action) {
		Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
		Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName(AddressAutoCompleteActivity.class.getSimpleName());
		Map<String, String> hit = new HitBuilders.EventBuilder().setCategory(GA_Events.ACTION_ADDRESS_AUTO).setAction(action).build();
		tracker.send(hit);
	}

	/**
	 * Turns the first command into JSON with Gson and hands it to CommandHandler off the main
	 * thread; the reply does not come back here but through TPParser.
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
	 * Handles only MSG_AUTOCOMPLETE_RESULT, whose obj must be an AddressesSearchResponse.
	 */
	private class CmdHandler extends Handler {
		@Override
		public void handleMessage(Message inputMessage) {
			switch (inputMessage.what) {

			// addresses search response
			case TPParser.MSG_AUTOCOMPLETE_RESULT:
				Log.d(TAG, "auto complete result received!");
				AddressesSearchResponse response = (AddressesSearchResponse) inputMessage.obj;
				Log.w(TAG, "clear adapter");
				// Old matches are cleared before adding new ones, so a reply with a null or empty
				// array leaves the list empty.
				autoCompleteResultArrayAdapter.clear();

				if (response.FINDED_ADDRESSES != null && response.FINDED_ADDRESSES.length != 0) {
					Log.d(TAG, String.format(Locale.getDefault(),
							"Add %d results", response.FINDED_ADDRESSES.length));
					for (FIND_ADDRESS addr : response.FINDED_ADDRESSES) {
						autoCompleteResultArrayAdapter.add(addr);
					}
				}


				Log.d(TAG, String.format(Locale.getDefault(),
						"%d results in adapter before notify", autoCompleteResultArrayAdapter.getCount()));
				// Makes the AutoCompleteTextView redraw its drop-down from the new entries.
				autoCompleteResultArrayAdapter.notifyDataSetChanged();
				Log.d(TAG, String.format(Locale.getDefault(),
						"%d results in adapter after notify", autoCompleteResultArrayAdapter.getCount()));
				break;
			}
		}
	}

}
