/*
 * Lets the user pick how to pay for a given company and returns the choice to the caller. The
 * result carries EXTRA_METHOD set to 1 for cash or 2 for bank cards. It is 3 for a client card,
 * which also sends the card number in EXTRA_CLIENT_CARD, and 4 for the second bank-card button.
 * Buttons the company does not support are hidden at start. The client card list opens and closes
 * in place and returns a result as soon as a row is tapped. Back and the back button return
 * RESULT_CANCELED.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.ClientCard;
import com.dranodor.core.utils.Log;

import java.util.List;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.tp.ui.ClientCardsArrayAdapter;
import dalrotro.xtaxer.utils.LocaleManager;

public class PaymentPreSelectionActivity extends Activity {

    public static final String EXTRA_COMPANY_ID = "$companyId";
    /**
     * The result key for the method code 1, 2, 3 or 4, set by the click handlers below.
     */
    public static final String EXTRA_METHOD = "$paymethod";
    public static final String EXTRA_CLIENT_CARD = "$clientcard";

    private final String TAG = PaymentPreSelectionActivity.class.getSimpleName();

    private ListView listClientCards;
    private ImageView icClientArrow;
    private ClientCardsArrayAdapter clientCardsAdapter;
    /**
     * Read as a long from the intent but cast to int for CompanyManager.getById.
     */
    private long companyId;

    private boolean isClientListOpened = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_pre_selection);


        // A missing company id reads as 0.
        companyId = getIntent().getExtras().getLong(EXTRA_COMPANY_ID, 0);

        listClientCards = findViewById(R.id.list_client_cards);
        // Client cards are looked up by company id. When there is no list, no adapter or click
        // listener is set, and the list view stays empty.
        List<ClientCard> companyClientCardList = TPProfile.ClientCards.get(companyId);
        if (companyClientCardList != null) {
            clientCardsAdapter = new ClientCardsArrayAdapter(this, companyClientCardList);
            listClientCards.setAdapter(clientCardsAdapter);
            listClientCards.setOnItemClickListener(clientCardClickListener);
        }

        icClientArrow = findViewById(R.id.ic_client_arrow);

        Company cmp = CompanyManager.getById((int)companyId);
        // An unknown company hides both bank-card buttons and their spacers, the same as a company
        // without support for them.
        if (cmp == null || !cmp.hasLpbPaymentSupport()) {
            findViewById(R.id.btn_bank_cards).setVisibility(View.GONE);
            findViewById(R.id.spacer_bank_cards).setVisibility(View.GONE);
        }

        if (cmp == null || !cmp.hasAlfaBankPaymentSupport()) {
            findViewById(R.id.btn_alfabank_cards).setVisibility(View.GONE);
            findViewById(R.id.spacer_alfabank_cards).setVisibility(View.GONE);
        }

        // isClientListOpened starts false, so the list starts hidden and the arrow shows ic_next.
        refreshListVisibility();
    }

    private AdapterView.OnItemClickListener clientCardClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            ClientCard card = clientCardsAdapter.getItem(position);
            Intent intent = new Intent();
            // Code 3 always comes with the tapped card's Number under EXTRA_CLIENT_CARD.
            intent.putExtra(EXTRA_METHOD, 3);
            intent.putExtra(EXTRA_CLIENT_CARD, card.Number);
            PaymentPreSelectionActivity.this.setResult(RESULT_OK, intent);
            PaymentPreSelectionActivity.this.finish();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The RESULT_CANCELED here is set after super.onBackPressed has already run.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    public void click_btnBack(View view) {
        Log.d(TAG, "click_btnBack()");
        setResult(RESULT_CANCELED);
        finish();
    }

    private void refreshListVisibility() {
        if (isClientListOpened) {
            listClientCards.setVisibility(View.VISIBLE);
            icClientArrow.setImageResource(R.drawable.ic_down);
        } else {
            listClientCards.setVisibility(View.GONE);
            icClientArrow.setImageResource(R.drawable.ic_next);
        }
    }

    public void click_btnBankCards(View view) {
        Log.d(TAG, "click_btnBankCards()");
        // Returns code 2 only if the profile has bank cards; otherwise the user sees the
        // no-bank-cards message and this screen stays open.
        if (TPProfile.hasBankCards()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_METHOD, 2);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showErrorDialog("", getString(R.string.msg_no_bank_cards));
        }
    }

    public void click_btnAlfaBankCards(View view) {
        Log.d(TAG, "click_btnAlfaBankCards()");
        Intent intent = new Intent();
        intent.putExtra(EXTRA_METHOD, 4);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void click_btnClientCards(View view) {
        Log.d(TAG, "click_btnClientCards()");
        // The list toggles open or shut only when the company has client cards; otherwise a
        // message is shown and the list does not change.
        if (TPProfile.hasClientCardsForCompany(companyId)) {
            isClientListOpened = !isClientListOpened;
            refreshListVisibility();
        } else {
            showErrorDialog("", getString(R.string.msg_no_client_cards));
        }
    }

    public void click_btnCashPayment(View view) {
        Log.d(TAG, "click_btnCashPayment()");
        Intent intent = new Intent();
        intent.putExtra(EXTRA_METHOD, 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only msg is passed on, to ErrorDialogActivity under EXTRA_INFO. The title argument is not
     * used in the body.
     */
    private void showErrorDialog(String title, String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }
}
