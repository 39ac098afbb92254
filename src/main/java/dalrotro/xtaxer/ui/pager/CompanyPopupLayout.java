/*
 * A LinearLayout that inflates company_popup into itself and shows one company's boarding,
 * distance and time fares plus its motto. refresh works as a toggle keyed on the last company id.
 * A call with a different company fills the fields but leaves visibility unchanged. A repeat call
 * while hidden shows the popup, and a repeat while visible clears and hides it. close always
 * clears and hides.
 */
package dalrotro.xtaxer.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.network.structures.Tariff;
import com.dranodor.core.utils.Log;

import dalrotro.xtaxer.R;

public class CompanyPopupLayout extends LinearLayout {
	private final String TAG = CompanyPopupLayout.class.getSimpleName();

    /**
     * Starts at 0, so a company with id 0 counts as already chosen on the first call.
     */
    private int companyId;
	
	private TextView txtBoarding;

	private TextView txtPriceKm;
	private TextView txtPriceMin;
	private TextView txtMotto;
	
	public CompanyPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.company_popup, this, true);
	}
	
	@Override
	protected void onFinishInflate() {
		Log.d(TAG, "onFinishInflate()");
		super.onFinishInflate();

	    // clearFields, close and refresh need these views, which are set only once onFinishInflate
	    // has run.
	    txtBoarding = findViewById(R.id.txt_boarding);
	    txtPriceKm = findViewById(R.id.txt_price_km);
	    txtPriceMin = findViewById(R.id.txt_price_min);
	    txtMotto = findViewById(R.id.txt_motto);
	}
	
	private void clearFields() {
	    txtBoarding.setText("");
	    txtPriceKm.setText("");
	    txtPriceMin.setText("");
	    txtMotto.setText("");
	}
	
    public void close() {
		Log.d(TAG, "close()");
    	clearFields();
    	this.setVisibility(View.GONE);
    }
	
    public void refresh(Company company) {
		Log.d(TAG, "refresh()");
		if (company == null) {
			this.setVisibility(View.GONE);
		} else {
			// Same company asked for again while visible: hide it.
			if (companyId == company.getId() && this.getVisibility() == View.VISIBLE) {
				clearFields();
				this.setVisibility(View.GONE);
			} else {
				// Example: the popup is hidden with companyId 3. A call for company 5 fills the
				// fields but stays hidden; a second call for 5 shows it.
				if (company.getId() == companyId) {
					this.setVisibility(View.VISIBLE);
				}
				companyId = company.getId();
				clearFields();
				
				Tariff tariffPrice = company.getTariff();
				// Without a tariff, the fare fields stay empty.
				if (tariffPrice != null) {
					// Each fare value is placed into its localized string template.
					txtBoarding.setText(String.format(getResources().getString(R.string.txt_fare_boarding), tariffPrice.BD));
					txtPriceKm.setText(String.format(getResources().getString(R.string.txt_fare_distance), tariffPrice.KM));
					txtPriceMin.setText(String.format(getResources().getString(R.string.txt_fare_time), tariffPrice.HR));
				}
			
				txtMotto.setText(company.getMotto());
			}
		}
	}

	/**
	 * Resets the two section titles from resources, so they pick up a changed locale.
	 */
	public void refreshLocale() {
		((TextView)this.findViewById(R.id.title_pricing)).setText(R.string.label_pricing);
		((TextView)this.findViewById(R.id.title_desc)).setText(R.string.label_description);
	}
}
