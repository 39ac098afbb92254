/*
 * Custom LinearLayout that inflates order_info_new into itself and manages the cancel button for
 * the current order, reading shared state from CurrentOrder. A click opens DialogYesNoActivity for
 * result through the hosting Activity, with the leave-RSO wording when CurrentOrder.isRso is set
 * and RsOrderId is nonzero. DialogHandler starts CancelOrderTask on message code 1, which calls
 * CommandHandler.CANCEL_ORDER off the UI thread. refresh uses btnCancel, so it must run after
 * onFinishInflate.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;

import java.io.Serializable;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ui.DialogYesNoActivity;

public class OrderInfoLayout extends LinearLayout {
	private final String TAG = OrderInfoLayout.class.getSimpleName();

	private Button btnCancel;
	/**
	 * Created with this view, so it binds to the Looper of the thread that builds the layout.
	 */
	private DialogHandler dialogHandler = new DialogHandler();
	/**
	 * Cast to Activity on click, so the layout must be given an Activity as its context or the
	 * click throws ClassCastException.
	 */
	private Context context;

	public OrderInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot set to true, the inflated children become children of this layout,
		// which lets findViewById on it find btn_cancel_order.
		inflater.inflate(R.layout.order_info_new, this, true);
	}

	protected void onFinishInflate() {

		Log.d(TAG, "onFinishInflate()");

		super.onFinishInflate();

		btnCancel = findViewById(R.id.btn_cancel_order);
		
		// The leave-RSO text needs both the flag and a nonzero RsOrderId; isRso alone keeps the
		// cancel text.
		if (CurrentOrder.isRso && (CurrentOrder.RsOrderId != 0)) {
			btnCancel.setText(R.string.btn_leave_rso);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(context, DialogYesNoActivity.class);
				Bundle extras = new Bundle();
				extras.putString(DialogYesNoActivity.EXTRA_TITLE, getResources().getString(R.string.txt_cancel_title));
				
				if (CurrentOrder.isRso && (CurrentOrder.RsOrderId != 0)) {
					extras.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.msg_wanna_leave_rso));					
				} else {
					extras.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.txt_cancel_description));					
				}
				
				intent.putExtras(extras);

				((Activity) context).startActivityForResult(intent, 10);
			}
		});
		
	}

	public void refresh() {
		Log.d(TAG, "refresh()");

		// The threshold is inclusive: orderState 5 keeps the button active, while 6 or higher
		// disables it and clears its text.
		if (CurrentOrder.orderState >= 6) {
			btnCancel.setEnabled(false);
			btnCancel.setText("");
		} else {
			btnCancel.setEnabled(true);
			if (CurrentOrder.isRso && (CurrentOrder.RsOrderId != 0)) {
				btnCancel.setText(R.string.btn_leave_rso);				
			} else {
				btnCancel.setText(R.string.btn_cancel_order);
			}
		}
	}

	// ************************************ helpers ***********************************************

	public void refreshLocale() {
		// Always sets the plain cancel wording, even for RSO orders or disabled buttons; a later
		// refresh restores the state-dependent text.
		Button cancelButton = findViewById(R.id.btn_cancel_order);
		cancelButton.setText(R.string.btn_cancel_order);
	}

	// ******************************************************************
	// ************************* DialogHandler **************************
	// ******************************************************************

	public class DialogHandler extends Handler implements Serializable {
		private static final long serialVersionUID = 7749806613183026254L;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only message code 1 starts the cancel; any other code is ignored.
			case 1:
				CancelOrderTask task = new CancelOrderTask();
				task.execute();
				break;

			default:
				break;
			}
		}
	}

	// ******************************************************************
	// *************************** do main work *************************
	// ******************************************************************

	private class CancelOrderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the AsyncTask's background thread, so the call does not block the UI.
			CommandHandler.CANCEL_ORDER();
			return null;
		}
	}

}
