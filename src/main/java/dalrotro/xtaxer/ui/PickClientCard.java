/*
 * Lists the client cards stored for one brand and returns the number of the tapped card to the
 * caller. The brand id comes from EXTRA_BRAND_ID, with 0 when it is absent, and selects a list
 * from TPProfile.ClientCards. A tap returns RESULT_OK with the number under EXTRA_CARD, while the
 * back button and btnBack return RESULT_CANCELED with no data.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.ClientCard;
import com.dranodor.core.utils.Log;

import java.util.ArrayList;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.tp.ui.ClientCardsArrayAdapter;

public class PickClientCard extends Activity
{

    public static final String EXTRA_CARD = "$clientcard";
    public static final String EXTRA_BRAND_ID = "$brandid";
    private final String TAG = PickClientCard.class.getSimpleName();
    private ListView listClientCards;
    private ClientCardsArrayAdapter clientCardsAdapter;
    private AdapterView.OnItemClickListener clientCardClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ClientCard card = clientCardsAdapter.getItem(position);
            Intent data = new Intent();
            // The card number is the only data handed back.
            data.putExtra(EXTRA_CARD, card.Number);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pick_client_card);

        long brandId = getIntent().getExtras().getLong(EXTRA_BRAND_ID, 0);

        listClientCards = findViewById(R.id.list_client_cards);
        ArrayList<ClientCard> cards = TPProfile.ClientCards.get(brandId);
        // A brand without stored cards gets an empty list, so the adapter always has a list and
        // the screen simply shows no rows.
        if (cards == null) cards = new ArrayList<>();
        clientCardsAdapter = new ClientCardsArrayAdapter(PickClientCard.this, cards);
        listClientCards.setAdapter(clientCardsAdapter);
        listClientCards.setOnItemClickListener(clientCardClickListener);
    }


    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        finish();
    }

    public void click_btnBack(View view)
    {
        Log.d(TAG, "click_btnBack()");
        setResult(RESULT_CANCELED);
        finish();
    }
}
