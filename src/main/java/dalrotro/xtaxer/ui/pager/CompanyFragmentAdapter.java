/*
 * Feeds a FragmentStatePagerAdapter from a list of companies, one CompanyFragment per entry, built
 * from the company's id. addCompany only appends. refresh sorts by the companies' natural order
 * and notifies, and clear, updateTimeInfo and clearTimeInfo also notify. Because getItemPosition
 * answers POSITION_NONE, each notification makes the pager rebuild every page, and each rebuilt
 * page looks its company up again.
 */
package dalrotro.xtaxer.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.dranodor.core.companies.Company;
import com.dranodor.core.network.structures.EstimatedArrivalInfo;
import com.dranodor.core.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CompanyFragmentAdapter extends FragmentStatePagerAdapter {
    private final String         TAG = CompanyFragmentAdapter.class.getSimpleName();
    List<View> pages = null;
    private ArrayList<Company> cmps = new ArrayList<>();

    public CompanyFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, String.format(Locale.getDefault(), "getItem(%d)", position));
        return CompanyFragment.newInstance(cmps.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Returned for every page, so a change in order, default or time text reaches the screen,
        // at the cost of rebuilding all pages.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return cmps.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Gives each page's share of the pager width. One company fills it, two take half each and
        // three take 0.33 each, leaving 0.01. Four or more take a quarter, so with 6 companies
        // four show at once and the rest scroll.
        int count = cmps.size();
        float pageWidth;
        switch (count) {
            case 1:
                pageWidth = 1;
                break;
            case 2:
                pageWidth = 0.5f;
                break;
            case 3:
                pageWidth = 0.33f;
                break;
            default:
                pageWidth = 0.25f;
                break;
        }
        return pageWidth;
    }

    public void addCompany(Company cmp) {
        Log.d(TAG, String.format(Locale.getDefault(),
                "Add company: %d-%s; sel/def = %b/%b",
                cmp.getId(), cmp.getName(), cmp.isSelected(), cmp.isDefault()));
        // No duplicate check and no notify; refresh must follow for the pager to show the company
        // in its sorted place.
        cmps.add(cmp);
    }

    public void refresh() {
        Log.d(TAG, "start refresh()");
        Collections.sort(cmps);
        notifyDataSetChanged();
        for (Company cmp : cmps) {
            Log.d(TAG, String.format(Locale.getDefault(), "%d-%s", cmp.getId(), cmp.getName()));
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
        // Matches by equals; gives -1 when absent.
        return cmps.indexOf(cmp);
    }

    public void updateTimeInfo(int compId, EstimatedArrivalInfo info, String unit) {
        Log.d(TAG, "updateTimeInfo()");
        for (Company cmp : cmps) {
            if (cmp.getId() == compId) {
                // unit is the format pattern and the minimum time its argument. Only the first
                // company with the id changes; an unknown id changes nothing, though the pager
                // still refreshes.
                cmp.estTimeInfo = info.hasInfo()
                        ? String.format(unit, info.getMinTime())
                        : ""; // Clear when no info is available
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void clearTimeInfo() {
        Log.d(TAG, "clearTimeInfo()");
        for (Company cmp : cmps) {
            cmp.estTimeInfo = "";
        }
        notifyDataSetChanged();
    }
}
