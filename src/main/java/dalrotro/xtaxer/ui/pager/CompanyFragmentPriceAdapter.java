/*
 * Feeds a ViewPager one CompanyFragmentPrice page per company in an in-memory list. Callers add
 * companies with addCompany and then call refresh, which sorts the list and rebuilds the pages;
 * clear empties it. updatePriceInfo and clearPriceInfo write a text into each Company's
 * estPriceInfo field. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged
 * recreates every fragment. Pages get narrower as companies are added, down to a quarter of the
 * pager width.
 */
package dalrotro.xtaxer.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.dranodor.core.companies.Company;
import com.dranodor.core.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CompanyFragmentPriceAdapter extends FragmentStatePagerAdapter {

	private final String TAG = CompanyFragmentPriceAdapter.class.getSimpleName();
	
	List<View> pages = null;

	/**
	 * Positions used by getItem, getCompanyByPosition and getPositionByCompany are indexes into
	 * this list, in sorted order once refresh has run.
	 */
	private ArrayList<Company> cmps = new ArrayList<Company>();

	public CompanyFragmentPriceAdapter(FragmentManager fm) {
	    super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Log.d(TAG, String.format(Locale.getDefault(), "getItem(%d)", position));
	    // Position must be below cmps.size(); each call builds a new fragment.
	    return CompanyFragmentPrice.newInstance(cmps.get(position));
	}

	// Forces all pages to be recreated on notifyDataSetChanged()
	@Override
	public int getItemPosition(Object obj) {
		return POSITION_NONE;
	}
	
	@Override
	public int getCount() {
		Log.d(TAG, String.format(Locale.getDefault(), "count = %d", cmps
				.size()));
		return cmps.size();
	}

	@Override
	public float getPageWidth(int position) {
		// With three companies each page takes 0.33 of the width. Zero, four or more fall to 0.25,
		// so at most four pages show at once.
		float ret = 0.25f;
		switch (cmps.size()) {
		case 1:
			ret = 1.0f;
			break;
		case 2:
			ret = 0.5f;
			break;
		case 3:
			ret = 0.33f;
			break;
		default:
			ret = 0.25f;
			break;
		}
		return ret;
	}
	
	public void addCompany(Company cmp) {
		Log.d(TAG, String.format(Locale.getDefault(),
				"Add company: %d-%s; sel/def = %b/%b", cmp.getId(),
				cmp.getName(), cmp.isSelected(), cmp.isDefault()));
		// The pager is not notified here, so new pages appear only after refresh. Adding the same
		// company twice gives it two pages.
		cmps.add(cmp);
	}

	public void refresh() {
		Log.d(TAG, "start refresh()");
		// The sort must come before notifyDataSetChanged, so the rebuilt pages and both lookup
		// methods see the same order.
		Collections.sort(cmps); // Sorting is IMPORTANT!!!
		notifyDataSetChanged();
		for (Company cmp : cmps) {
			Log.d(TAG, String.format(Locale.getDefault(), "%d-%s", cmp.getId(),
					cmp.getName()));
		}
		Log.d(TAG, "finish refresh()");
	}

	public void clear() {
		Log.d(TAG, "clear()");
		Log.d(TAG, String.format(Locale.getDefault(), "cmps = %d", cmps.size()));
		cmps.clear();
		Log.d(TAG, String.format(Locale.getDefault(), "cmps = %d", cmps.size()));
		notifyDataSetChanged();
	}

	public Company getCompanyByPosition(int pos) {
		return cmps.get(pos);
	}

	public int getPositionByCompany(Company cmp) {
		// Returns -1 when the company is not in the list.
		return cmps.indexOf(cmp);
	}
	
	public void updatePriceInfo(Hashtable<Long, String> prices) {
		Log.d(TAG, "updatePriceInfo()");
		for (Company cmp : cmps) {
	        Log.d(TAG, String.format(Locale.getDefault(), "%d-%s", cmp.getId(), cmp.getName()));
		    // The id must box to Long to match the table's keys. A company with no entry gets
		    // null, which replaces its earlier text.
		    cmp.estPriceInfo = prices.get((long)cmp.getId());
		}
		notifyDataSetChanged();
	}
	
	public void clearPriceInfo() {
		Log.d(TAG, "clearPriceInfo()");
		for (Company cmp : cmps) {
		    // Uses an empty string, unlike updatePriceInfo, which leaves null for a missing price.
		    cmp.estPriceInfo = "";
		}
		notifyDataSetChanged();
	}

}
