/*
 * Shows a list of ratings from 5 down to 1 and returns the tapped one to the caller as EXTRA_RATE
 * with RESULT_OK; the back key and the back button return RESULT_CANCELED.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranodor.core.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class SetRatingActivity extends Activity {
	private final String TAG = SetRatingActivity.class.getSimpleName();
	
	public static final String EXTRA_RATE = "$rate";
	public static final String EXTRA_ORDER_ID = "$order_id";
	public static final String EXTRA_IS_CURRENT_ORDER = "$is_current_order";
	
	private ListView listRatings;
	private RatingArrayAdapter ratingAdapter;
	
	private long orderId;
	private int preSelectedRate;
	private boolean isCurrentOrder;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter holds the ratings in list order, so position 0 yields 5 and position 4
			// yields 1.
			int rate = ratingAdapter.getItem(position);
			
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putInt(EXTRA_RATE, rate);
			intent.putExtras(b);
			
			setResult(RESULT_OK, intent);
			
			finish();
		}
		
	};
	
	@Override
	protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleManager.setLocale(newBase));
		Log.d(TAG, "attachBaseContext");
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the window do not close it, so the screen ends only through a row, the
		// back key or the back button.
		setFinishOnTouchOutside(false);
		
		setContentView(R.layout.rating_selection);
		
		Bundle extras = getIntent().getExtras();
		// Missing keys fall back to 0 or false, but the extras bundle itself must be present.
		orderId = extras.getLong(EXTRA_ORDER_ID, 0);
		preSelectedRate = extras.getInt(EXTRA_RATE, 0);
		isCurrentOrder = extras.getBoolean(EXTRA_IS_CURRENT_ORDER, false);
		
		listRatings = findViewById(R.id.list_rates);
		// Descending order puts the highest rating at the top of the list.
		Integer[] data = {5, 4, 3, 2, 1};
		ArrayList<Integer> ratings = new ArrayList<Integer>(Arrays.asList(data));
		ratingAdapter = new RatingArrayAdapter(this, ratings);
		listRatings.setAdapter(ratingAdapter);
		listRatings.setOnItemClickListener(itemClickListener);		
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		finish();
	}
	
	public void click_btnBack(View view){
		Log.d(TAG, "click_btnBack()");
		                                          
		// Closes without a chosen rate, so RepeatOrderActivity keeps its current rating.
		setResult(RESULT_CANCELED);                                         
		finish();
	}
}
