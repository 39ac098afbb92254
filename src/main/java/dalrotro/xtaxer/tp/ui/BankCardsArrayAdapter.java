package dalrotro.xtaxer.tp.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranodor.core.lpb.structures.CardType;

import java.util.ArrayList;

import dalrotro.xtaxer.R;

/**
 * Shows one row per bank card: its number and the name on it. ArrayAdapter keeps the given list
 * itself, so refreshCards also refills that list.
 */
public class BankCardsArrayAdapter extends ArrayAdapter<CardType> {

	public BankCardsArrayAdapter(Context context, ArrayList<CardType> list) {
		super(context, R.layout.list_item, list);
	}

	/**
	 * Replaces every row with the given cards; null means no cards.
	 */
	public void refreshCards(ArrayList<CardType> cards) {
		clear();
		if (cards != null) {
			addAll(cards);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		CardType card = getItem(position);
		view.setText(card.getName() != null ? card.getNumber() + "\n" + card.getName() : card.getNumber());
		return view;
	}
}
