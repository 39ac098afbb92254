/*
 * Turns each RSOrderSimple into a list row showing its start and destination addresses, the
 * company name, seat occupancy and an add icon. refreshOrders swaps the whole contents. getView
 * reuses recycled rows through a ViewHolder stored as the view's tag and reads items from the same
 * list that ArrayAdapter holds.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.structures.RSOrderSimple;

import java.util.List;
import java.util.Locale;

import dalrotro.xtaxer.R;

public class RideSharingOrdersArrayAdapter extends ArrayAdapter<RSOrderSimple> {

    private final String TAG = RideSharingOrdersArrayAdapter.class.getSimpleName();

    private final Activity context;

    /**
     * Same list object handed to ArrayAdapter, so clear and addAll in refreshOrders change what
     * getView reads here.
     */
    private List<RSOrderSimple> list;

    public RideSharingOrdersArrayAdapter(Activity context, List<RSOrderSimple> list) {

        super(context, R.layout.rso_list_item, list);

        this.context = context;
        this.list = list;
    }

    /**
     * Replaces all rows with the given orders and redraws. The old rows are cleared before addAll,
     * so a null list would throw after the list is already empty.
     */
    public void refreshOrders(List<RSOrderSimple> list){
        clear();
        addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {

        protected RelativeLayout layoutOrder;

        protected TextView txtLocation;
        protected TextView txtDestination;
        protected TextView txtCompany;
        protected TextView txtPlaces;
        protected ImageView btnAdd;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Only a new row is inflated and given a holder; a recycled convertView already carries
        // one in its tag.
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.rso_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.layoutOrder = view.findViewById(R.id.layout_orders);
            viewHolder.txtLocation = view.findViewById(R.id.txt_location);
            viewHolder.txtDestination = view.findViewById(R.id.txt_destination);
            viewHolder.txtCompany = view.findViewById(R.id.txt_company);
            viewHolder.txtPlaces = view.findViewById(R.id.txt_places);
            viewHolder.btnAdd = view.findViewById(R.id.btn_add);

            view.setTag(viewHolder);
        }
        else {
            view = convertView;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();

        RSOrderSimple order = list.get(position);

        holder.txtLocation.setText(order.ADDR_FROM.toOrderDetailsString());
        holder.txtDestination.setText(order.ADDR_TO.toOrderDetailsString());

        // An unknown company id yields an empty name. The text is still reset so a recycled row
        // does not keep the previous order's company.
        Company cmp = CompanyManager.getById((int) order.CompanyId);
        if (cmp != null) {
            holder.txtCompany.setText(cmp.getName());
        } else {
            holder.txtCompany.setText("");
        }

        // Seats show as used/total, for example 2/4. The active add icon appears only while used
        // is below total, so 2/4 is active and 4/4 inactive.
        holder.txtPlaces.setText(String.format(Locale.getDefault(), "%d/%d", order.UsedSeatCount, order.TotalSeatCount));

        if (order.UsedSeatCount<order.TotalSeatCount) {
            holder.btnAdd.setImageResource(R.drawable.ic_rso_add_active);
        }
        else {
            holder.btnAdd.setImageResource(R.drawable.ic_rso_add_inactive);
        }

        return view;
    }
}
