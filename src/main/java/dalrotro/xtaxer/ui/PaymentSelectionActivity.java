/*
 * Lets the rider choose how to pay a receipt that arrives as a NeedPaymentEvent: cash, a stored
 * LPB bank card, a company client card, or the type 4 bank flow. Each choice is first reported
 * through PaymentInitializationActivity with a numeric payment type (1 cash, 2 LPB, 3 client card,
 * 4 the second bank flow, 0 after a failed bank transaction). onActivityResult then acts on the
 * request code. Bank types go on to their payment screen, while cash and client card finish
 * straight away. A client card is first checked over the network: SendCmdTask sends a JSON
 * ValidateCardRequest, and CmdHandler, registered with TPParser, receives the answer and continues
 * the flow. The caller gets RESULT_OK only after a completed payment or an accepted cash or
 * client-card choice.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.lpb.structures.CardType;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.NeedPaymentEvent;
import com.dranodor.core.network.commands.ValidateCardRequest;
import com.dranodor.core.network.commands.ValidateCardResponse;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.ClientCard;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.bank.alfabank.AlfaBankPaymentActivity;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.lpb.ui.PaymentActivity;
import dalrotro.xtaxer.tp.ui.BankCardsArrayAdapter;
import dalrotro.xtaxer.tp.ui.ClientCardsArrayAdapter;
import dalrotro.xtaxer.utils.LocaleManager;

public class PaymentSelectionActivity extends Activity
{

    /**
     * Key under which the caller stores the serialized receipt; ReceiptActivity uses this constant
     * when it starts this screen.
     */
    public static final String EXTRA_RECEIPT = "$receipt";
    private final String TAG = PaymentSelectionActivity.class.getSimpleName();
    /**
     * Request codes for the actual payment screens: an OK result ends this activity with
     * RESULT_OK, and any other result reports payment type 0.
     */
    private final int CODE_LPB_PAYMENT = 11112;
    private final int CODE_ALFABANK_PAYMENT = 11113;

    /**
     * Request codes for PaymentInitializationActivity, one per reported choice, so
     * onActivityResult knows which step follows; onDestroy closes a child still open under any of
     * these five.
     */
    private final int CODE_REQUEST_ALFABANK = 11121;
    private final int CODE_REQUEST_LPB = 11122;
    private final int CODE_REQUEST_CLIENTCARD = 11123;
    private final int CODE_REQUEST_CASH = 11124;
    private final int CODE_REQUEST_NONE = 11125;

    /**
     * Token of the LPB card tapped in the list, read by makeLpbPayment once CODE_REQUEST_LPB comes
     * back OK.
     */
    private String selectedCardOrToken = "";
    /**
     * Opening one list closes the other, so at most one is visible. isLpbCardsAllowed is cleared
     * when the company lacks LPB support, and then the bank list stays hidden and its adapter
     * stays null.
     */
    private boolean isBankListOpened = false, isClientListOpened = false, isLpbCardsAllowed = true;
    private ListView listBankCards, listClientCards;
    private ClientCardsArrayAdapter clientCardsAdapter;
    private ImageView icBankArrow, icClientArrow;
    private BankCardsArrayAdapter bankCardsAdapter;
    private NeedPaymentEvent receipt;
    /**
     * Built with the looper of the thread that constructs the activity, so validation answers
     * posted by TPParser are handled on the UI thread.
     */
    private Handler handler = new CmdHandler();
    private AdapterView.OnItemClickListener bankCardClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CardType card = bankCardsAdapter.getItem(position);
            sendGoogleAnalyticsEvent(GA_Events.PAY_BANK);
            // Only bank payment type 1 with a loaded config is supported. Any other profile
            // setting shows the unavailable error, and nothing is reported.
            if (TPProfile.BankPaymentType == 1 && TPProfile.BankPaymentConfig != null)
            {
                // the payment itself starts once the server has accepted the selected payment type
                Log.w(TAG, "sending bank selection notification to XTAXI");
                paymentTypeNotificationForServer(CODE_REQUEST_LPB, 2);
                // Storing the token after the launch is enough, because onActivityResult can only
                // run on this same thread after this method returns.
                selectedCardOrToken = card.getToken();
            } else
            {
                showErrorDialog(getString(R.string.msg_err_feature_unavailable));
            }
        }
    };
    private AdapterView.OnItemClickListener clientCardClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ClientCard card = clientCardsAdapter.getItem(position);
            // A tapped client card is validated first; the payment type is reported only after
            // CmdHandler gets a valid answer.
            requestClientCardValidation(card.Number);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so that resources resolve in the language chosen through
        // LocaleManager.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_selection);

        receipt = (NeedPaymentEvent) getIntent().getExtras().getSerializable(EXTRA_RECEIPT);
        // With no receipt, setup stops before any list gets an adapter or a click listener.
        if (receipt == null)
        {
            Log.e(TAG, "receipt is null");
            return;
        }

        listBankCards = findViewById(R.id.list_cards);
        listClientCards = findViewById(R.id.list_client_cards);
        icBankArrow = findViewById(R.id.ic_bank_arrow);
        icClientArrow = findViewById(R.id.ic_client_arrow);


        Log.d(TAG, "company = " + CurrentOrder.companyId);
        Company cmp = CompanyManager.getById(CurrentOrder.companyId);
        // An unknown company shows an error dialog and leaves the lists unconfigured.
        if (cmp == null)
        {
            Log.d(TAG, "cannot detect company " + CurrentOrder.companyId);
            showErrorDialog("Cannot detect company " + CurrentOrder.companyId);
            return;
        }

        // Hides the LPB button and its spacer; the cleared flag also keeps bankCardsAdapter null,
        // which sends click_btnBankCards into its toggle branch.
        if (!cmp.hasLpbPaymentSupport())
        {
            Log.d(TAG, "no LPB support");
            isLpbCardsAllowed = false;
            findViewById(R.id.btn_bank_cards).setVisibility(View.GONE);
            findViewById(R.id.spacer_bank_cards).setVisibility(View.GONE);
        }
        if (!cmp.hasAlfaBankPaymentSupport())
        {
            Log.d(TAG, "no AlfaBank support");
            findViewById(R.id.btn_alfabank_cards).setVisibility(View.GONE);
            findViewById(R.id.spacer_alfabank_cards).setVisibility(View.GONE);
        }

        if (isLpbCardsAllowed)
        {
            Log.d(TAG, "LPB allowed");
            bankCardsAdapter = new BankCardsArrayAdapter(PaymentSelectionActivity.this, TPProfile.LpbCards);
            listBankCards.setAdapter(bankCardsAdapter);
            listBankCards.setOnItemClickListener(bankCardClickListener);
        }

        // Client cards are grouped per company and looked up with a long key, as PickClientCard
        // also does.
        List<ClientCard> companyCards = TPProfile.ClientCards.get((long) CurrentOrder.companyId);
        if (companyCards == null)
            Log.e(TAG, "company cards = null");
        else
            Log.d(TAG, "company cards count = " + companyCards.size());
        // Without cards for this company, the client list gets no adapter, and its button only
        // toggles an empty list.
        if (companyCards != null)
        {
            clientCardsAdapter = new ClientCardsArrayAdapter(PaymentSelectionActivity.this, companyCards);
            Log.d(TAG, "Client cards count = " + clientCardsAdapter.getCount());
            listClientCards.setAdapter(clientCardsAdapter);
            listClientCards.setOnItemClickListener(clientCardClickListener);
        }

        // PaymentType 2 and 4 arrive preselected from ReceiptActivity. The other options are
        // hidden and the bank flow starts at once. For type 2 with exactly one stored card, that
        // card is paid with directly; otherwise the list is expanded. Type 2 for a company without
        // LPB support offers the other choices instead.
        if (receipt.PaymentType == 2 && isLpbCardsAllowed)
        {
            findViewById(R.id.btn_cash).setVisibility(View.GONE);
            findViewById(R.id.btn_client_cards).setVisibility(View.GONE);
            Log.w(TAG, "perform auto click bank cards button");
            click_btnBankCards(findViewById(R.id.btn_bank_cards));
        } else if (receipt.PaymentType == 4)
        {
            findViewById(R.id.btn_cash).setVisibility(View.GONE);
            findViewById(R.id.btn_client_cards).setVisibility(View.GONE);
            findViewById(R.id.btn_bank_cards).setVisibility(View.GONE);
            Log.w(TAG, "perform auto click alfa-bank button");
            click_btnAlfaBankCards(findViewById(R.id.btn_bank_cards));
        } else
        {
            // For any other payment type, all offered buttons stay visible and both lists start
            // closed.
            refreshListVisibility();
        }


    }

    /**
     * Brings list visibility and arrow icons in line with the open flags: ic_next marks a closed
     * list and ic_down an open one.
     */
    private void refreshListVisibility()
    {
        if (!isLpbCardsAllowed || !isBankListOpened)
        {
            listBankCards.setVisibility(View.GONE);
            icBankArrow.setImageResource(R.drawable.ic_next);
        } else
        {
            listBankCards.setVisibility(View.VISIBLE);
            icBankArrow.setImageResource(R.drawable.ic_down);
        }
        if (!isClientListOpened)
        {
            listClientCards.setVisibility(View.GONE);
            icClientArrow.setImageResource(R.drawable.ic_next);
        } else
        {
            listClientCards.setVisibility(View.VISIBLE);
            icClientArrow.setImageResource(R.drawable.ic_down);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void click_btnBankCards(View view)
    {
        Log.d(TAG, "click_btnBankCards()");

        // a single stored card is paid with directly, otherwise the list is toggled
        if (bankCardsAdapter != null && bankCardsAdapter.getCount() == 1)
        {
            CardType card = bankCardsAdapter.getItem(0);
            sendGoogleAnalyticsEvent(GA_Events.PAY_BANK);
            if (TPProfile.BankPaymentType == 1 && TPProfile.BankPaymentConfig != null)
            {
                Bundle extras = new Bundle();
                extras.putString(PaymentActivity.EXTRA_TOKEN, card.getToken());
                extras.putDouble(PaymentActivity.EXTRA_SUMM, receipt.Price);
                extras.putString(PaymentActivity.EXTRA_CURRENCY, receipt.Currency);
                extras.putLong(PaymentActivity.EXTRA_HIST_ORDER_ID, receipt.HistoryOrderId);
                extras.putLong(PaymentActivity.EXTRA_SHARED_ORDER_ID, receipt.SharedOrderId);

                Intent intent = new Intent(this, PaymentActivity.class);
                intent.putExtras(extras);
                startActivityForResult(intent, CODE_LPB_PAYMENT);
            } else
            {
                showErrorDialog(getString(R.string.msg_err_feature_unavailable));
            }
        } else
        {
            // Example: with three cards, the first press opens the bank list and closes the client
            // list, and the second press closes the bank list again.
            isBankListOpened = !isBankListOpened;
            if (isBankListOpened) isClientListOpened = false;
            refreshListVisibility();
        }
    }

    private void paymentTypeNotificationForServer(int requestCode, int paymentType)
    {
        // Choices that carry no card report an empty card number.
        paymentTypeNotificationForServer(requestCode, paymentType, "");
    }

    /**
     * PaymentInitializationActivity receives the payment type, the whole receipt and the card
     * number; its result comes back under requestCode, which selects the next step.
     */
    private void paymentTypeNotificationForServer(int requestCode, int paymentType, String cardNumber)
    {
        Log.d(TAG, "paymentTypeNotificationForServer");

        Bundle extras = new Bundle();
        extras.putInt(PaymentInitializationActivity.EXTRA_PT, paymentType);
        extras.putSerializable(PaymentInitializationActivity.EXTRA_RECEIPT, receipt);
        extras.putString(PaymentInitializationActivity.EXTRA_CLIENT_CARD, cardNumber);

        Intent intent = new Intent(this, PaymentInitializationActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, requestCode);
    }

    public void click_btnAlfaBankCards(View view)
    {
        Log.d(TAG, "click_btnAlfaBank()");
        // The type 4 flow is refused below Android 4.4 (KitKat) with an OS error dialog, and
        // nothing is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            showErrorDialog(getString(R.string.msg_err_feature_not_supported_by_os));
            return;
        }
        paymentTypeNotificationForServer(CODE_REQUEST_ALFABANK, 4);
    }

    /**
     * Runs only after the type 4 choice was accepted. It passes the price, currency name and code
     * and both order ids, and the result returns under CODE_ALFABANK_PAYMENT.
     */
    private void makeAlfabankPayment()
    {
        Bundle extras = new Bundle();
        extras.putDouble(AlfaBankPaymentActivity.EXTRA_SUMM, receipt.Price);
        extras.putString(AlfaBankPaymentActivity.EXTRA_CURRENCY, receipt.Currency);
        extras.putString(AlfaBankPaymentActivity.EXTRA_CURRENCY_CODE, receipt.CurrencyCode);
        extras.putLong(AlfaBankPaymentActivity.EXTRA_HIST_ORDER_ID, receipt.HistoryOrderId);
        extras.putLong(AlfaBankPaymentActivity.EXTRA_SHARED_ORDER_ID, receipt.SharedOrderId);
        Intent intent = new Intent(this, AlfaBankPaymentActivity.class);
        intent.putExtras(extras);

        startActivityForResult(intent, CODE_ALFABANK_PAYMENT);
    }


    /**
     * Runs only after the type 2 choice was accepted, and pays with the token stored by the list
     * click.
     */
    private void makeLpbPayment()
    {
        Bundle extras = new Bundle();
        extras.putString(PaymentActivity.EXTRA_TOKEN, selectedCardOrToken);
        extras.putDouble(PaymentActivity.EXTRA_SUMM, receipt.Price);
        extras.putString(PaymentActivity.EXTRA_CURRENCY, receipt.Currency);
        extras.putLong(PaymentActivity.EXTRA_HIST_ORDER_ID, receipt.HistoryOrderId);
        extras.putLong(PaymentActivity.EXTRA_SHARED_ORDER_ID, receipt.SharedOrderId);

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, CODE_LPB_PAYMENT);
    }

    @SuppressWarnings("UnusedParameters")
    public void click_btnClientCards(View view)
    {
        Log.d(TAG, "click_btnClientCards()");
        // Example: if the bank list is open, the first press opens the client list and closes the
        // bank list.
        isClientListOpened = !isClientListOpened;
        if (isClientListOpened) isBankListOpened = false;
        refreshListVisibility();
    }

    @SuppressWarnings("UnusedParameters")
    public void click_btnCashPayment(View view)
    {
        Log.d(TAG, "click_btnCashPayment()");
        sendGoogleAnalyticsEvent(GA_Events.PAY_CASH);
        // Cash needs no payment screen: an OK result for type 1 ends this activity with RESULT_OK.
        paymentTypeNotificationForServer(CODE_REQUEST_CASH, 1);
    }

    public void requestClientCardPayment(String cardNumber)
    {
        // Called with the number from the validation response, reported as type 3.
        paymentTypeNotificationForServer(CODE_REQUEST_CLIENTCARD, 3, cardNumber);
    }

    public void requestClientCardValidation(String cardNumber)
    {
        // The request carries the company as BrandId, the card number, the UI language and the
        // receipt price.
        ValidateCardRequest request = new ValidateCardRequest();
        request.BrandId = CurrentOrder.companyId;
        request.CardNumber = cardNumber;
        request.Language = LocaleManager.getLocale(getResources()).getLanguage();
        request.Price = receipt.Price;

        // the answer arrives in CmdHandler
        TPParser.setHandler(handler);
        SendCmdTask task = new SendCmdTask();
        task.execute(request);
    }

    private void shutdown()
    {
        // Unregisters this activity's handler from TPParser; every exit path calls it before
        // finish().
        TPParser.removeHandler(handler);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        shutdown();
        finish();
    }

    @Override
    public void onDestroy()
    {
        // Closes any PaymentInitializationActivity this screen launched and that is still open.
        finishActivity(CODE_REQUEST_ALFABANK);
        finishActivity(CODE_REQUEST_CASH);
        finishActivity(CODE_REQUEST_CLIENTCARD);
        finishActivity(CODE_REQUEST_LPB);
        finishActivity(CODE_REQUEST_NONE);

        super.onDestroy();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult()");
        // Two steps: the CODE_REQUEST_* results follow a reported choice, and the CODE_*_PAYMENT
        // results follow a payment screen. Example: tapping a listed LPB card returns
        // CODE_REQUEST_LPB OK, which starts makeLpbPayment; CODE_LPB_PAYMENT OK then logs success
        // and finishes with RESULT_OK.
        switch (requestCode)
        {
            case CODE_ALFABANK_PAYMENT:
            {
                if (resultCode == RESULT_OK)
                {
                    shutdown();
                    setResult(RESULT_OK);
                    finish();
                } else
                {
                    Log.w(TAG, "Failed alfa-bank transaction, send notification to XTAXI...");
                    // The failure is reported as type 0 under CODE_REQUEST_NONE, which has no case
                    // here, so the screen stays open for another choice.
                    paymentTypeNotificationForServer(CODE_REQUEST_NONE, 0);
                }
                break;
            }

            case CODE_LPB_PAYMENT:
            {
                if (resultCode == RESULT_OK)
                {
                    sendGoogleAnalyticsEvent(GA_Events.PAY_LPB_SUCCESS);
                    shutdown();
                    setResult(RESULT_OK);
                    finish();
                } else
                {
                    Log.w(TAG, "Failed bank transaction, send notification to XTAXI...");
                    paymentTypeNotificationForServer(CODE_REQUEST_NONE, 0);
                }
                break;
            }

            case CODE_REQUEST_ALFABANK:
            {
                // A declined or cancelled notification leaves the screen as it is, so the rider
                // can choose again.
                if (resultCode == RESULT_OK)
                {
                    makeAlfabankPayment();
                }
                break;
            }

            case CODE_REQUEST_CASH:
            {
                if (resultCode == RESULT_OK)
                {
                    shutdown();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }

            case CODE_REQUEST_CLIENTCARD:
            {
                if (resultCode == RESULT_OK)
                {
                    shutdown();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }

            case CODE_REQUEST_LPB:
            {
                if (resultCode == RESULT_OK)
                {
                    makeLpbPayment();
                }
                break;
            }
        }
    }

    public void click_btnBack(View view)
    {
        Log.d(TAG, "click_btnBack()");
        setResult(RESULT_CANCELED);
        shutdown();
        finish();
    }

    /**
     * Shows the message in ErrorDialogActivity on top of this screen, which itself stays open.
     */
    private void showErrorDialog(String msg)
    {
        Intent eIntent = new Intent(PaymentSelectionActivity.this, ErrorDialogActivity.class);
        Bundle extras = new Bundle();
        extras.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        eIntent.putExtras(extras);
        startActivity(eIntent);
    }

    private void sendGoogleAnalyticsEvent(String action)
    {
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(PaymentSelectionActivity.class.getSimpleName());
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_PAYMENT)
                .setAction(action)
                .build();
        tracker.send(params);
    }

    /**
     * Serializes the first message to JSON with Gson and sends it through CommandHandler off the
     * UI thread; any further messages are not sent.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void>
    {
        @Override
        protected Void doInBackground(CtMessage... msg)
        {
            Gson gson = new Gson();
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }
    }

    /**
     * Receives TPParser messages while registered; only the card validation answer is acted on.
     */
    private class CmdHandler extends Handler
    {
        @SuppressWarnings("UnusedDeclaration")
        public final byte MSG_BUTTON_TRIGGER = 2;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // client card validation answer
                case TPParser.MSG_VALIDATE_CARD:
                {
                    // The registration is dropped before acting on the answer, and the next card
                    // tap registers the handler again in requestClientCardValidation.
                    TPParser.removeHandler();
                    ValidateCardResponse response = (ValidateCardResponse) msg.obj;
                    // Both a successful status and IsValid are needed, and the payment uses the
                    // card number echoed in the response. Otherwise the response status text is
                    // shown as an error.
                    if (response.isSuccess() && response.IsValid)
                    {
                        sendGoogleAnalyticsEvent(GA_Events.PAY_CLIENT_CARD);
                        requestClientCardPayment(response.CardNumber);
                    } else
                    {
                        showErrorDialog(response.getStatus(PaymentSelectionActivity.this));
                    }
                    break;
                }
            }
        }
    }
}
