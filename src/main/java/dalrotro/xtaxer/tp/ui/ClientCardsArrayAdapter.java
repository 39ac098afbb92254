/*
 * Lists client cards in list_item rows, each showing the card's SubTypeName followed by its
 * Number, or the number alone.
 */
package dalrotro.xtaxer.tp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranodor.core.utils.ClientCard;

import java.util.List;

import dalrotro.xtaxer.R;

/**
 * Shows one row per client card: its kind and number.
 */
public class ClientCardsArrayAdapter extends ArrayAdapter<ClientCard> {

	public ClientCardsArrayAdapter(Context context, List<ClientCard> list) {
		super(context, R.layout.list_item, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		ClientCard card = getItem(position);
		// TextUtils.isEmpty treats null and empty alike; e.g. a null SubTypeName with Number
		// "1234" shows just "1234".
		view.setText(TextUtils.isEmpty(card.SubTypeName) ? card.Number : card.SubTypeName + " " + card.Number);
		return view;
	}
}
