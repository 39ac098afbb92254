/*
 * Adapter that draws each HistoryOrderShort as a row showing its origin, destination and creation
 * time. Recycled rows keep their child views in a ViewHolder stored as the view tag. refreshOrders
 * swaps the contents in place and tells the ListView to redraw. Times arrive as "yyyy.MM.dd
 * HH:mm:ss" text and are shown without seconds, with the time on a second line.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodor.core.network.structures.HistoryOrderShort;
import com.dranodor.core.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dalrotro.xtaxer.R;

public class OrderHistoryArrayAdapter extends ArrayAdapter<HistoryOrderShort> {
	private final String TAG = OrderHistoryArrayAdapter.class.getSimpleName();
	
	private final Activity context;
	private List<HistoryOrderShort> list;

	public OrderHistoryArrayAdapter(Activity context, List<HistoryOrderShort> list) {
		super(context, R.layout.order_list_item, list);
		this.context = context;
		// ArrayAdapter keeps this same list object, so clear and add in refreshOrders change what
		// getView reads here.
		this.list = list;	
	}
	
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		protected RelativeLayout layoutOrder;
		protected TextView txtLocation;
		protected TextView txtDestination;
		protected TextView txtDate;
	}
	
	public void refreshOrders(List<HistoryOrderShort> list) {
		// An empty incoming list leaves the adapter empty; the final notifyDataSetChanged makes
		// the ListView redraw after the batch of adds.
		clear();
		for (HistoryOrderShort order : list) {
			add(order);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			view = inflator.inflate(R.layout.order_list_item, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.layoutOrder = view.findViewById(R.id.layout_orders);
			viewHolder.txtLocation = view.findViewById(R.id.txt_location);
			viewHolder.txtDestination = view.findViewById(R.id.txt_destination);
			viewHolder.txtDate = view.findViewById(R.id.txt_date);
			view.setTag(viewHolder);
		} else {
			view = convertView;
		}

		// Every row view, new or recycled, comes from this method, so its tag is always a
		// ViewHolder.
		ViewHolder holder = (ViewHolder) view.getTag();
		
		holder.txtLocation.setText(list.get(position).From);
		holder.txtDestination.setText(list.get(position).To);
		
		// The formats are built for each row; parsing with the input pattern and formatting with
		// the output one drops the seconds and puts the time below the date.
		SimpleDateFormat in_df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat out_df = new SimpleDateFormat("yyyy.MM.dd\nHH:mm", Locale.getDefault());				
		try {
			Date date = in_df.parse(list.get(position).CreateTime);
			holder.txtDate.setText(out_df.format(date));				
		} catch (ParseException e) {
			Log.e(TAG, "cannot parse date", e);
			// An unparsable CreateTime is logged and shown exactly as received.
			holder.txtDate.setText(list.get(position).CreateTime);				
		}		
					
		return view;
	}

}
