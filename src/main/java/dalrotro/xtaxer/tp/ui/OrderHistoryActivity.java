/*
 * Shows the order history list and lets the user open one order to repeat it. On create, the
 * adapter is bound to TPProfile.Orders, the CmdHandler is registered with TPParser, and a
 * GetOrderHistoryRequest is sent as JSON from a background SendCmdTask; the reply refills the list
 * through the handler. Tapping a row requests that order by Id, and a successful reply opens
 * RepeatOrderActivity for result; if that screen returns RESULT_OK, this one also finishes with
 * RESULT_OK. The handler is set again on resume and detached on back, the back button and destroy.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.structures.HistoryOrderShort;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.GetOrderHistoryRequest;
import com.dranodor.core.tp.network.cmds.GetOrderHistoryResponse;
import com.dranodor.core.tp.network.cmds.GetOrderRequest;
import com.dranodor.core.tp.network.cmds.GetOrderResponse;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class OrderHistoryActivity extends Activity {
	private final String TAG = OrderHistoryActivity.class.getSimpleName();

	private ListView listOrders;
	private OrderHistoryArrayAdapter ordersAdapter;
	
	/**
	 * Request code for RepeatOrderActivity; onActivityResult matches it to decide whether this
	 * screen closes too.
	 */
	private final int CODE_ORDER = 201;

	@Override
	protected void attachBaseContext(Context base) {
		// The base context passes through LocaleManager.setLocale before attaching, so resources
		// loaded here come from the context it returns.
		super.attachBaseContext(LocaleManager.setLocale(base));
		Log.d(TAG, "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_history);

		listOrders = findViewById(R.id.list_orders);
		// The adapter starts on TPProfile.Orders and later clears and refills it in
		// refreshOrders, so it must be a mutable list.
		ordersAdapter = new OrderHistoryArrayAdapter(this, TPProfile.Orders);
		listOrders.setAdapter(ordersAdapter);
		listOrders.setOnItemClickListener(itemClickListener);

		// Register before sending the request so the history response (MSG_ORDER_HISTORY) is delivered to
		// this screen's handler.
		TPParser.setHandler(handler);

		// The send runs in an AsyncTask so it stays off the UI thread.
		SendCmdTask task = new SendCmdTask();
		task.execute(new GetOrderHistoryRequest());
	}

	private void shutdown() {
		// Uses the no-argument removeHandler, unlike onDestroy, which passes this screen's
		// handler.
		TPParser.removeHandler();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		shutdown();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again on every resume, so this screen's handler is the one registered while it is in
		// the foreground, including after returning from RepeatOrderActivity.
		TPParser.setHandler(handler);		
	}

	public void onDestroy() {
		TPParser.removeHandler(handler);
		super.onDestroy();
		finish();
	}

	public void click_btnBack(View view) {
		Log.d(TAG, "click_btnBack()");
		// Same exit as the system back press: a canceled result, the handler detached, then
		// finish.
		setResult(RESULT_CANCELED);
		shutdown();
		finish();
	}

	// ********************************** else ********************************************

	private void showSuccessDialog(String msg) {
		Intent intent = new Intent(this, SuccessDialogActivity.class);
		Bundle b = new Bundle();
		b.putString(SuccessDialogActivity.EXTRA_INFO, msg);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void showErrorDialog(String msg) {
		// Callers pass the numeric ErrorCode as text, so error code 5 is shown as "5".
		Intent intent = new Intent(this, ErrorDialogActivity.class);
		Bundle b = new Bundle();
		b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	// ********************************** handler *********************************************
	
	private class CmdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only MSG_ORDER_HISTORY and MSG_FULL_ORDER (single order) are handled; any other
			// message is ignored.
			switch (msg.what) {
			case TPParser.MSG_ORDER_HISTORY: // order history response
				// The cast relies on TPParser putting a GetOrderHistoryResponse in obj for this
				// message code.
				GetOrderHistoryResponse response = (GetOrderHistoryResponse) msg.obj;
				if (response.isSuccess()) {
					// Replaces the adapter's contents in place, which also rewrites
					// TPProfile.Orders.
					ordersAdapter.refreshOrders(response.Orders);					
				} else {
					showErrorDialog(String.valueOf(response.ErrorCode));
				}
				break;
				
			case TPParser.MSG_FULL_ORDER: // single order response
				GetOrderResponse getOrderResponse = (GetOrderResponse) msg.obj;
				if (getOrderResponse.isSuccess()) {
					Intent intent = new Intent(OrderHistoryActivity.this, RepeatOrderActivity.class);
					Bundle extras = new Bundle();
					// The full order travels to RepeatOrderActivity as a Serializable extra.
					extras.putSerializable(RepeatOrderActivity.EXTRA_FULL_ORDER, getOrderResponse.Order);
					intent.putExtras(extras);	
					startActivityForResult(intent, CODE_ORDER);
				} else {
					showErrorDialog(String.valueOf(getOrderResponse.ErrorCode));
				}
				break;

			default:
				break;
			}
		}
	}	

	// ************************************ OnItemClickListener *******************************************

	private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the row's Id is sent. The full order arrives later as MSG_FULL_ORDER.
			long oId = ordersAdapter.getItem(position).Id;
			GetOrderRequest request = new GetOrderRequest();
			request.OrderId = oId;
			SendCmdTask task = new SendCmdTask();
			task.execute(request);
		}
	};

	// ************************************** SendCmdTask ****************************************

	private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {
		protected Void doInBackground(CtMessage... msg) {
			Gson gson = new Gson();
			// Only msg[0] is serialized and sent; every call site here passes a single command.
			String strCmd = gson.toJson(msg[0]);
			CommandHandler.sendCmd(strCmd);
			return null;
		}
	}

	// ********************************* handler *********************************************

	private Handler handler = new CmdHandler();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()");
		
		switch (requestCode) {
		case CODE_ORDER:
			// Only RESULT_OK from the repeat screen is passed on to the caller and closes the
			// history; any other result leaves the list open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				shutdown();
				finish();				
			}
			break;

		default:
			break;
		}
	}

}
