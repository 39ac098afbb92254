/*
 * Shows one company as a pager page with the same layout and behavior as CompanyFragment, but puts
 * the estimated price text where CompanyFragment puts the time. The company id is kept in the
 * arguments and resolved through CompanyManager in onCreate. onCreateView fills the name, price,
 * car marker and default-selection colors. Tapping makes the company the default and broadcasts
 * ACTION_REFRESH_COMPANIES.
 */
package dalrotro.xtaxer.ui.pager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.utils.Log;

import java.util.Locale;
import java.util.Random;

import dalrotro.xtaxer.DranoDorActivity;
import dalrotro.xtaxer.R;

public class CompanyFragmentPrice extends Fragment {
    private static final String TAG           = CompanyFragmentPrice.class.getSimpleName();
    private static final String ARG_PAGE_NUMBER = "arg_page_number";
    private static final String ARG_COMPANY_ID = "arg_company_id";
    private String mContent      = "???";
    private int    pageNumber, companyId;
    private int                backColor;
    private Company            company;
    /**
     * Same key string as in CompanyFragment; saved state belongs to each fragment instance, so the
     * two do not mix.
     */
    private static final String KEY_CONTENT   = "CompanyFragment:Content";

    /**
     * The id goes into the arguments, which survive recreation. An unknown id leaves company null,
     * so the views keep what the layout gives them.
     */
    public static CompanyFragmentPrice newInstance(int cmpId) {
        Log.d(TAG, "newInstance for " + cmpId);
        CompanyFragmentPrice fragment = new CompanyFragmentPrice();
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANY_ID, cmpId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the company's id is kept, in the arguments, which the system keeps when it recreates
     * the fragment; onCreate looks the company up by it.
     */
    public static CompanyFragmentPrice newInstance(Company cmp) {
        Log.d(TAG, String.format(
                Locale.getDefault(), "newInstance for %d-%s", cmp.getId(), cmp.getName()));
        return newInstance(cmp.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments from newInstance; a missing key reads as 0.
        companyId = getArguments().getInt(ARG_COMPANY_ID);
        company = CompanyManager.getById(companyId);
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        Random rnd = new Random();
        // Random color at alpha 40 of 255, drawn anew in every onCreate.
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.company_fragment, null);
        TextView txtName = view.findViewById(R.id.txt_name);
        TextView txtEstTimePrice = view.findViewById(R.id.txt_est_time);
        if (company != null) {
            txtName.setText(company.getName().toUpperCase());
            // The price text goes into the view with id txt_est_time; a null price shows as empty.
            txtEstTimePrice.setText((company.estPriceInfo != null) ? company.estPriceInfo : "");
        }
        ImageView img_car = view.findViewById(R.id.img_comp_car);
        if (company != null) { img_car.setImageDrawable(company.getCarCompPickMarker(getActivity())); }
        View selectorMarker = view.findViewById(R.id.selecion_marker);
        if (company != null){
            // The default company gets a visible marker and orange texts. Otherwise the marker
            // turns INVISIBLE, keeping its space, and the texts turn blue.
            if (company.isDefault()){
                selectorMarker.setVisibility(View.VISIBLE);
                txtName.setTextColor(ContextCompat.getColor(getContext(), R.color.xorange));
                txtEstTimePrice.setTextColor(ContextCompat.getColor(getContext(), R.color.xorange));
            } else {
                selectorMarker.setVisibility(View.INVISIBLE);
                txtName.setTextColor(ContextCompat.getColor(getContext(), R.color.xblue));
                txtEstTimePrice.setTextColor(ContextCompat.getColor(getContext(), R.color.xblue));
            }
        }

        LinearLayout layoutCompContainer = view.findViewById(R.id.layout_comp_container);
        layoutCompContainer.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.w(TAG, "Company selected " + companyId);
                // The click depends only on the id from the arguments; the broadcast carries only
                // its action.
                CompanyManager.setDefault(companyId);
                // Send broadcast with companies refresh
                Log.w(TAG, "sending broadcast");
                Intent broadcast = new Intent(DranoDorActivity.ACTION_REFRESH_COMPANIES);
                getActivity().sendBroadcast(broadcast);
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore mContent after recreation.
        outState.putString(KEY_CONTENT, mContent);
    }

    public void click_openCompanyPicker(View view) {
        // Only logs the name field of the company resolved in onCreate.
        Log.d(TAG, "Picked company " + company.name);
    }
}
