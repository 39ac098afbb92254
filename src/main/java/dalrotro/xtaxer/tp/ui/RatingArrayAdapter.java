/*
 * Turns a list of rating values into rows of the list_item layout, each a TextView whose text and
 * left icon RatingManager picks for that row's value.
 */
package dalrotro.xtaxer.tp.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dalrotro.xtaxer.R;

/**
 * Shows one row per rating: its icon and its description.
 */
public class RatingArrayAdapter extends ArrayAdapter<Integer> {

	public RatingArrayAdapter(Context context, List<Integer> list) {
		super(context, R.layout.list_item, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and fills it with the item's toString. With
		// only a layout id given, the row's root must be a TextView, which the cast relies on; the
		// text is then replaced below.
		TextView view = (TextView) super.getView(position, convertView, parent);
		Integer rate = getItem(position);
		view.setText(RatingManager.getRatingDescriptionId(rate));
		view.setCompoundDrawablesWithIntrinsicBounds(RatingManager.getRatingIconId(rate), 0, 0, 0);
		return view;
	}
}
