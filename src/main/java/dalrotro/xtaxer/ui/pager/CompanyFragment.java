/*
 * Shows one company as a pager page: its name in upper case, its estimated time text and its car
 * marker image. A selection marker and orange colors mark the default company; any other company
 * gets blue colors. Only the company id travels in the fragment arguments. onCreate resolves the
 * company through CompanyManager, and onCreateView fills the views from it. Tapping the page makes
 * the company the default and broadcasts ACTION_REFRESH_COMPANIES.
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

public class CompanyFragment extends Fragment {
    private static final String                TAG           = CompanyFragment.class.getSimpleName();
    private static final String                ARG_PAGE_NUMBER = "arg_page_number";
    private static final String                ARG_COMPANY_ID = "arg_company_id";
    /**
     * Restored in onCreate from KEY_CONTENT and written back in onSaveInstanceState.
     */
    private String                             mContent      = "???";
    private int                                pageNumber, companyId;
    private int                                backColor;
    private Company                            company;
    private static final String                KEY_CONTENT   = "CompanyFragment:Content";

    /**
     * The id goes into the arguments, which the system keeps when it recreates the fragment;
     * onCreate looks the company up by it. An unknown id leaves company null, so onCreateView
     * leaves the texts, icon and marker untouched.
     */
    public static CompanyFragment newInstance(int cmpId) {
        Log.d(TAG, "newInstance for " + cmpId);
        CompanyFragment fragment = new CompanyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANY_ID, cmpId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the company's id is kept, in the arguments, as for newInstance(int).
     */
    public static CompanyFragment newInstance(Company cmp) {
        Log.d(TAG, String.format(
                Locale.getDefault(), "newInstance for %d-%s", cmp.getId(), cmp.getName()));
        return newInstance(cmp.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; Bundle.getInt gives 0 when the key is absent.
        companyId = getArguments().getInt(ARG_COMPANY_ID);
        company = CompanyManager.getById(companyId);
        // Besides the arguments, only mContent is carried across recreation, under KEY_CONTENT.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        // A random color at alpha 40 of 255, drawn anew in every onCreate, so it differs after
        // recreation.
        Random rnd = new Random();
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.company_fragment, null);
        TextView txtName = view.findViewById(R.id.txt_name);
        TextView txtEstTimePrice = view.findViewById(R.id.txt_est_time);
        // A null time text is shown as empty.
        if (company != null) {
            txtName.setText(company.getName().toUpperCase());
            txtEstTimePrice.setText((company.estTimeInfo != null) ? company.estTimeInfo : "");
        }
        ImageView img_car = view.findViewById(R.id.img_comp_car);
        if (company != null) { img_car.setImageDrawable(company.getCarCompPickMarker(getActivity())); }
        View selectorMarker = view.findViewById(R.id.selecion_marker);
        if (company != null){
            // The default company gets a visible marker and orange texts. Others get an INVISIBLE
            // marker, which still takes its space, and blue texts.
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
                // Uses the id from the arguments, not the company object; the broadcast carries
                // only its action, no extras.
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
        // Pairs with the restore in onCreate.
        outState.putString(KEY_CONTENT, mContent);
    }

    public void click_openCompanyPicker(View view) {
        // Only logs the name field of the company resolved in onCreate.
        Log.d(TAG, "Picked company " + company.name);
    }
}
