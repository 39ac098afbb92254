/*
 * Shows one past order and lets the user reorder it or rate it. onCreate reads the serialized
 * HistoryOrderData from the intent, resolves its company (falling back to the default one), fills
 * the views in init and registers CmdHandler with TPParser. Confirming opens a yes/no dialog, and
 * a yes result in onActivityResult runs makeOrder, which builds a request from the old order and
 * sends it on MakeOrderTask, closing the screen with RESULT_OK on success. Rating opens
 * SetRatingActivity; the chosen value is kept in pickedRating and sent by SendCmdTask, and
 * CmdHandler updates the icon when the server's reply arrives.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.MakeOrderRequest;
import com.dranodor.core.network.commands.MakePostponedOrderRequest;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.HistoryOrderData;
import com.dranodor.core.network.structures.PositionTrck;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.SetRatingRequest;
import com.dranodor.core.tp.network.cmds.SetRatingResponse;
import com.dranodor.core.utils.AvailableCompanies;
import com.dranodor.core.utils.Log;
import com.dranodor.core.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.ui.DialogYesNoActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class RepeatOrderActivity extends Activity {
	private final String TAG = RepeatOrderActivity.class.getSimpleName(); 
	
	public static final String EXTRA_FULL_ORDER = "$full_order";
	public static final String EXTRA_CURRENT_COMPANY = "$company";
	
	private TextView txtAddressFrom;
	private TextView txtAddressTo;
	private TextView txtCarType;
	private TextView txtPrice;
	private TextView txtCompany;
	private TextView txtDriver;
	private ImageView icRating;
	private TextView txtTimeChooser;
	private EditText txtNotes;
	private TextView txtCompanyName;
	private TextView txtOrderStatus;
	private ImageView icCar;
	
	/**
	 * Elapsed-realtime stamp of the last accepted rating click, used to drop repeated taps; 0
	 * means no click has been accepted yet.
	 */
	private long lastClickTime = 0;
	
	/**
	 * Order being repeated; set once in onCreate and read by init, the rating flow and makeOrder.
	 */
	private HistoryOrderData fullOrder;
	/**
	 * Request codes that onActivityResult uses to tell the confirmation dialog apart from the
	 * rating picker.
	 */
	private final byte CODE_ORDER_CONFIRM = 15;
	private final int CODE_RATING = 12;
	
	/**
	 * Created together with the activity on the main thread, so its messages are handled on the UI
	 * thread where views can be changed.
	 */
	private Handler handler = new CmdHandler();
	
	/**
	 * Company matched by the order's company name, or the default company when no match is found;
	 * its id goes into the order requests.
	 */
	private Company company = null;
	private Addr addressFrom = null;
	private Addr addressFromAdj = null;
	private Addr addressTo = null;	
	
	/**
	 * Last rating chosen in SetRatingActivity; 0 until one is picked, and passed back to the
	 * picker as its preselected value.
	 */
	private int pickedRating;
	/**
	 * Time for a postponed order; null makes makeOrder send an immediate MakeOrderRequest.
	 */
	private String pickedTime;
	
	@Override
	protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleManager.setLocale(newBase));
		Log.d(TAG, "attachBaseContext");
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.order_repeat);
		sendGoogleAnalyticsEvent(GA_Events.DETAILS_OPEN);
		Bundle extras = getIntent().getExtras();
		// The intent must carry the order under EXTRA_FULL_ORDER; a missing bundle or order makes
		// the following lines throw.
		fullOrder = (HistoryOrderData)extras.getSerializable(EXTRA_FULL_ORDER);
		txtOrderStatus = findViewById(R.id.txt_order_status);
		company = CompanyManager.getCompanyByName(fullOrder.Company);
		if(company == null){
			company = CompanyManager.getDefaultCompany();
		}
		addressFrom = fullOrder.ADDR_FROM;
		addressTo = fullOrder.ADDR_TO;
		
		txtCompanyName = findViewById(R.id.txt_company);
		txtTimeChooser = findViewById(R.id.txt_time_chooser);
		txtAddressFrom = findViewById(R.id.txt_address_from);
		txtAddressTo = findViewById(R.id.txt_address_to);
		txtNotes = findViewById(R.id.txt_notes);
		txtNotes.setHorizontallyScrolling(false);
		txtNotes.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtNotes.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, "onEditorAction");
		        Log.d(TAG, "action = " + actionId);
		        Log.d(TAG, "event = " + event);
		        boolean handled = false;
		        // Only an Enter key-down event hides the keyboard and consumes the event; an
		        // editor action with a null event returns false and is left to the default
		        // handling.
		        if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		                Log.d(TAG, "enter captured");
		                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		                handled = true;
		        }
		        return handled;
}
		});
		txtCarType = findViewById(R.id.txt_car_type);
		txtPrice = findViewById(R.id.txt_price);
		txtCompany = findViewById(R.id.txt_company);
		txtDriver = findViewById(R.id.txt_driver);
		icRating = findViewById(R.id.ic_rating);
		icCar = findViewById(R.id.ic_comp_car);
		
		findViewById(R.id.layout_rating).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// lastClickTime is updated only for accepted clicks, so the double-click window is
				// measured from the last click that opened the picker.
				if(Utils.isDoubleClick(lastClickTime)){
					return;
				}
				else{
					lastClickTime = SystemClock.elapsedRealtime();
				}
				
				sendGoogleAnalyticsEvent(GA_Events.DETAILS_RATING_PRESS);
				
				Intent intent = new Intent(RepeatOrderActivity.this, SetRatingActivity.class);
				Bundle b = new Bundle();
				b.putLong(SetRatingActivity.EXTRA_ORDER_ID, fullOrder.Id);
				// Passes the current pick as the preselected rate; 0 when nothing has been picked
				// on this screen yet.
				b.putInt(SetRatingActivity.EXTRA_RATE, pickedRating);
				intent.putExtras(b);
				
				startActivityForResult(intent, CODE_RATING);
			}
		});
				
		// Routes parsed server responses, including the set-rating reply, to this screen until
		// shutdown() or onDestroy() removes the handler.
		TPParser.setHandler(handler);
		
		init();
	}
	
	/**
	 * Fills the views from fullOrder and company; runs once from onCreate after every view has
	 * been looked up.
	 */
	private void init(){
		txtCompanyName.setText(company.getName().toUpperCase());
		if(addressFrom != null){
			txtAddressFrom.setText(addressFrom.toOrderDetailsString());
		}
		if(addressTo != null){
			txtAddressTo.setText(addressTo.toOrderDetailsString());
		}
		if(fullOrder.Canceled){
			txtOrderStatus.setText(getString(R.string.txt_order_status_cancelled));
		}
		else{
			txtOrderStatus.setText(getString(R.string.txt_order_status_finished));
		}
		// txtCompany is the same view as txtCompanyName (both R.id.txt_company), so this text
		// replaces the upper-cased company name set above.
		txtCompany.setText(fullOrder.Company);
		// The screen starts with an immediate order, matching pickedTime being null.
		txtTimeChooser.setText(getString(R.string.txt_now));
		txtCarType.setText(fullOrder.CarType);
		// Shows the rating stored with the order; a new pick replaces it only after the server
		// confirms it.
		icRating.setImageResource(RatingManager.getRatingIconId(fullOrder.Rating));

		txtDriver.setText(fullOrder.Driver);

		txtPrice.setText(fullOrder.Price);
		Drawable dr = company.getCarMarker(this);
		// getCarMarker must return a BitmapDrawable, or this cast throws ClassCastException.
		Bitmap bm = ((BitmapDrawable)dr).getBitmap();
		icCar.setImageBitmap(bm);
	}
	
	private void shutdown(){
		TPParser.removeHandler();
	}
	
	@Override
	public void onBackPressed(){
		shutdown();
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy(){
		TPParser.removeHandler(handler);
		super.onDestroy();
		finish();
	}
	
	/**
	 * Unregisters from TPParser before finishing so no further server messages reach this screen,
	 * and reports RESULT_CANCELED to the caller.
	 */
	public void click_btnCancel(View view){
		shutdown();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Places no order itself: the order is made only when the dialog returns MSG_YES to
	 * onActivityResult.
	 */
	public void click_btnConfirm(View view){
		Intent intent = new Intent(this, DialogYesNoActivity.class);
		
		Bundle b = new Bundle();
		b.putString(DialogYesNoActivity.EXTRA_TITLE, getResources().getString(R.string.title_order_confirm));
		b.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.msg_order_confirm));
		intent.putExtras(b);
		
		startActivityForResult(intent, CODE_ORDER_CONFIRM);
	}
	
	/**
	 * Stops early with an error dialog when the company is reported unavailable; otherwise copies
	 * positions and addresses from the old order, plus the typed notes, into a new request.
	 */
	private void makeOrder(){
		if(!AvailableCompanies.isAvailable(company.getId())){
			showErrorDialog(String.format(getString(R.string.msg_err_server_down), company.name)); return; 
		}
		
		String notes = txtNotes.getText().toString();
		Addr addressFrom = this.addressFrom;
		if(addressFromAdj != null){addressFrom = addressFromAdj;}
		
		// Both request types go through MakeOrderTask, so MakePostponedOrderRequest must be a
		// MakeOrderRequest subtype; only the postponed one carries DT.
		if(pickedTime != null){
			MakePostponedOrderRequest mko = new MakePostponedOrderRequest();
			mko.ID = this.company.getId();
			mko.NOTES = notes;
			mko.POS = new PositionTrck[]{new PositionTrck(fullOrder.POS_FROM)};
			mko.POS_TO = new PositionTrck(fullOrder.POS_TO);  
			mko.ADDR = new Addr[]{fullOrder.ADDR_FROM};
			mko.ADDR_TO = fullOrder.ADDR_TO;
			mko.DT = pickedTime;
			
	    	new MakeOrderTask().execute(mko);
		}
		else{
			MakeOrderRequest mko = new MakeOrderRequest();
			mko.ID = this.company.getId();
			mko.NOTES = notes;
			mko.POS = new PositionTrck[]{new PositionTrck(fullOrder.POS_FROM)};
			// The destination is optional for an immediate order; POS_TO stays unset when the old
			// order had none.
			if(fullOrder.POS_TO != null){
				mko.POS_TO = new PositionTrck(fullOrder.POS_TO);  
			}
			mko.ADDR = new Addr[]{fullOrder.ADDR_FROM};
			mko.ADDR_TO = fullOrder.ADDR_TO;
	    	
	    	new MakeOrderTask().execute(mko);
		}
	}
	
	private void showErrorDialog(String msg){
		Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);                    
        intent.putExtras(b);
        startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult()");
		switch(requestCode) {
			case CODE_RATING:{
				if(resultCode == RESULT_OK){
					sendGoogleAnalyticsEvent(GA_Events.DETAILS_RATING_SET);
					// Stored before sending so CmdHandler can show this value once the server
					// confirms; 0 if the result carries no rate.
					pickedRating = data.getIntExtra(SetRatingActivity.EXTRA_RATE, 0);
					
					SetRatingRequest ratingReq = new SetRatingRequest();
					ratingReq.HistoricalOrderId = fullOrder.Id;
					ratingReq.Rating = pickedRating;
					// Marks the rating as belonging to a history order, identified by
					// HistoricalOrderId.
					ratingReq.isCurrentOrder = false;
					
					new SendCmdTask().execute(ratingReq);
				}
				break;
			}
			case CODE_ORDER_CONFIRM:{
				// the "yes" result of the confirmation dialog
				if(resultCode == DialogYesNoActivity.MSG_YES){
					Log.i(TAG, "creation confirmed by user");
					makeOrder();
				}
				break;
			}
		}
	}


	/**
	 * Sends the order off the UI thread; the Boolean from CommandHandler.MKORD decides whether the
	 * screen closes with RESULT_OK or stays open with a toast so the user can try again.
	 */
	private class MakeOrderTask extends AsyncTask<MakeOrderRequest, Void, Boolean> { 
		@Override
        protected Boolean doInBackground(MakeOrderRequest... msg){
			return CommandHandler.MKORD(msg[0]);
		}
      
		@Override
		protected void onPostExecute(Boolean result){
			if(result){
				// DETAILS_REPEAT_ORDER is a format string filled with the company name, so each
				// company is logged under its own action.
				sendGoogleAnalyticsEvent(String.format(GA_Events.DETAILS_REPEAT_ORDER, company.getName()));
				setResult(RESULT_OK);
				finish();
			}
			else{
				Toast.makeText(RepeatOrderActivity.this, getString(R.string.msg_mko_not_sent), Toast.LENGTH_LONG).show();
			}
		}	
	}

	/**
	 * Serializes the command to JSON with Gson and sends it off the UI thread; any reply comes
	 * back through TPParser to CmdHandler, not through this task.
	 */
	private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> { 
		@Override
        protected Void doInBackground(CtMessage... msg){
			Gson gson = new Gson();
			String strCmd = gson.toJson(msg[0]);
			CommandHandler.sendCmd(strCmd);			
			return null;
		}
	}
	
	/**
	 * Handles only MSG_SET_RATING and ignores other message codes; on success the icon shows
	 * pickedRating, otherwise the response's status text appears in an error dialog.
	 */
	private class CmdHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				// set rating response
				case TPParser.MSG_SET_RATING:{
					SetRatingResponse ratingRes = (SetRatingResponse)msg.obj;
					if(ratingRes.isSuccess()){
						icRating.setImageResource(RatingManager.getRatingIconId(pickedRating));
					}
					else{
						showErrorDialog(ratingRes.getStatus(RepeatOrderActivity.this));
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the screen name on the application's shared tracker, then sends an event hit with
	 * category ACTION_REPEAT and the given action.
	 */
	private void sendGoogleAnalyticsEvent(String action){
    	Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
    	Tracker t = ((DranoDorApplication)getApplication()).getDefaultTracker();
    	t.setScreenName(RepeatOrderActivity.class.getSimpleName());
    	Map<String, String> params = new HitBuilders.EventBuilder()
		    	.setCategory(GA_Events.ACTION_REPEAT)
		    	.setAction(action)
		    	.build();
    	t.send(params);
    }
}
