/*
 * Shows a ride-share order passed in the launching intent and lets the user join it: pick a seat
 * count and a payment method (cash, bank, or a client card that the server must validate), then
 * confirm in a yes/no dialog. onCreate reads the order and resolves its company, and init fills
 * the views and wires the seat buttons. onActivityResult gathers the payment choice and the
 * confirmation into the fields pickedPaymentMethod, pickedClientCard and rsoSlots, which makeOrder
 * then packs into the join request. Server replies come back through TPParser to CmdHandler, which
 * either records a validated card or closes the screen with RESULT_OK or RESULT_CANCELED.
 */
package dalrotro.xtaxer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.JoinRideShareOrderRequest;
import com.dranodor.core.network.commands.JoinRideShareOrderResponse;
import com.dranodor.core.network.commands.ValidateCardRequest;
import com.dranodor.core.network.commands.ValidateCardResponse;
import com.dranodor.core.network.structures.RSOrderSimple;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.TPCommandMaker;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.utils.AvailableCompanies;
import com.dranodor.core.utils.Log;
import com.dranodor.core.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.tp.ui.RepeatOrderActivity;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * This class is used to send RideShare order request to Server and allow to user to enter Client`s Card Number.
 */

public class JoinRideShareActivity extends Activity {

    /**
     * Callers must store an RSOrderSimple under this key, because onCreate casts it and reads its
     * fields without checking for null.
     */
    public static final String EXTRA_ORDER = "$rsorder";
    private final String TAG = JoinRideShareActivity.class.getSimpleName();
    /**
     * The request codes are bytes but widen to int, so they serve directly as case labels when
     * matched against requestCode in onActivityResult.
     */
    private final byte CODE_PICK_CLIENT_CARD = 4;
    private final byte CODE_PAYMENT_SELECTION = 6;
    private final byte CODE_RSO_CONFIRM = 16;
    /**
     * Both picker buttons share this elapsedRealtime stamp, so each is checked against the last
     * click accepted by either.
     */
    private long lastClickTime = 0;
    private Handler handler = new CmdHandler();
    private RSOrderSimple order;
    private Company company = null;
    /**
     * Holds the number of seats to request. It starts at 0 and init raises it to 1; the buttons
     * only raise it while rsoSlots + UsedSeatCount stays below TotalSeatCount and only lower it
     * while it is above 1.
     */
    private int rsoSlots;
    /**
     * Holds 0 for none, 1 for cash, 2 for bank and 3 for client card, as decoded in
     * onActivityResult, and is sent as PaymentType.
     */
    private int pickedPaymentMethod;
    /**
     * Stays empty unless the server has validated a card in CmdHandler; makeOrder sends it as
     * ClientCardNumber.
     */
    private String pickedClientCard = "";

    //ui
    private TextView txtCompanyName;
    private SwitchCompat switchRideShare;
    private TextView txtTimeChooser;
    private TextView txtAddressFrom;
    private TextView txtAddressTo;
    private LinearLayout layoutRideshare;
    private TextView txtPaymentMethod, txtRsoSlots;
    private ImageView icAddRsoSlot, icRemoveRsoSlot;
    private ImageView icCar;

    /**
     * This method is used set application language
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.join_rideshare);

        sendGoogleAnalyticsEvent(GA_Events.DETAILS_OPEN);

        order = (RSOrderSimple) getIntent().getExtras().getSerializable(EXTRA_ORDER);
        // CompanyId is narrowed to int for the lookup. An unknown id falls back to the default
        // company, so init and makeOrder can dereference company without a null check.
        company = CompanyManager.getById((int) order.CompanyId);
        if (company == null) {
            company = CompanyManager.getDefaultCompany();
        }

        txtCompanyName = findViewById(R.id.txt_comp_name);
        switchRideShare = findViewById(R.id.sw_rideshare);
        layoutRideshare = findViewById(R.id.layout_rideshare);
        layoutRideshare.setEnabled(false);
        txtTimeChooser = findViewById(R.id.txt_time_chooser);
        txtAddressFrom = findViewById(R.id.txt_address_from);
        txtAddressTo = findViewById(R.id.txt_address_to);
        txtPaymentMethod = findViewById(R.id.txt_payment_method);
        txtRsoSlots = findViewById(R.id.txt_slots);
        icAddRsoSlot = findViewById(R.id.ic_add_rso_slot);
        icRemoveRsoSlot = findViewById(R.id.ic_add_remove_slot);
        icCar = findViewById(R.id.img_comp_car);
        // Server responses are delivered to CmdHandler while this handler is registered;
        // shutdown() or onDestroy() removes it again.
        TPParser.setHandler(handler);

        init();
    }

    private void init() {
        if (order.ADDR_FROM != null)
            txtAddressFrom.setText(order.ADDR_FROM.toOrderDetailsString());
        if (order.ADDR_TO != null)
            txtAddressTo.setText(order.ADDR_TO.toOrderDetailsString());

        txtCompanyName.setText(company.getName().toUpperCase());

        // The input pattern must match order.OrderTime exactly, with no zone; a mismatch throws
        // ParseException and the label falls back to "now".
        SimpleDateFormat in_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat out_sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        try {
            Date orderTime = in_sdf.parse(order.OrderTime);
            // The threshold is the current time plus RSO_DELAY minutes. With a delay of 10, an
            // order starting 5 minutes from now is at or before the threshold, so it shows "now",
            // while one starting 30 minutes from now shows its formatted time.
            Calendar calendar = Utils.getFixCalendar();
            calendar.add(Calendar.MINUTE, XConfiguration.RSO_DELAY);
            if (orderTime.compareTo(calendar.getTime()) <= 0) {
                txtTimeChooser.setText(getString(R.string.txt_now));
            } else {
                txtTimeChooser.setText(out_sdf.format(orderTime));
            }
        } catch (ParseException e) {
            Log.e(TAG, "cannot parse date", e);
            txtTimeChooser.setText(getString(R.string.txt_now));
        }

        Drawable dr = company.getCarCompPickMarker(this);
        // The cast requires the company's marker to be a BitmapDrawable; any other drawable type
        // throws here.
        Bitmap bm = ((BitmapDrawable) dr).getBitmap();
        icCar.setImageBitmap(bm);

        switchRideShare.setChecked(true);

        icAddRsoSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "[click] - add rso slot");
                // Example with TotalSeatCount 4, UsedSeatCount 2 and rsoSlots 1: 1+2<4 raises it
                // to 2, the next press finds 2+2<4 false and stays at 2, and the label reads "(2)
                // 4/4".
                if (rsoSlots + order.UsedSeatCount < order.TotalSeatCount) {
                    rsoSlots++;
                }
                // The label shows the requested seats in brackets, then the seats taken after
                // joining over the total.
                txtRsoSlots.setText(String.format(Locale.getDefault(), "(%d) %d/%d", rsoSlots, rsoSlots + order.UsedSeatCount, order.TotalSeatCount));
            }
        });
        icRemoveRsoSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "[click] - remove rso slot");
                // One seat is the floor, so a join request never asks for zero seats.
                if (rsoSlots > 1) {
                    rsoSlots--;
                }
                txtRsoSlots.setText(String.valueOf(rsoSlots));
                txtRsoSlots.setText(String.format(Locale.getDefault(), "(%d) %d/%d", rsoSlots, rsoSlots + order.UsedSeatCount, order.TotalSeatCount));
            }
        });

        // The field is 0 on a fresh instance, so the first label already shows one requested seat.
        if (rsoSlots == 0) {
            rsoSlots = 1;
        }
        txtRsoSlots.setText(String.format(Locale.getDefault(), "(%d) %d/%d", rsoSlots, rsoSlots + order.UsedSeatCount, order.TotalSeatCount));
    }

    /**
     * Unregisters from TPParser so that later server replies are no longer delivered to this
     * activity's handler.
     */
    private void shutdown() {
        TPParser.removeHandler();
    }

    @Override
    public void onBackPressed() {
        shutdown();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        TPParser.removeHandler(handler);
        super.onDestroy();
        finish();
    }


    /**
     * This method is called when Cancel button is pressed.
     *
     * @param view
     */
    public void click_btnCancel(View view) {
        shutdown();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * This method is called when Join ride share button is pressed. It shows Confirmation Dialog
     *
     * @param view
     */
    public void click_btnJoinRso(View view) {
        // The answer returns to onActivityResult under CODE_RSO_CONFIRM, and only that path
        // reaches makeOrder.
        Intent intent = new Intent(JoinRideShareActivity.this, DialogYesNoActivity.class);
        Bundle extras = new Bundle();
        extras.putString(DialogYesNoActivity.EXTRA_TITLE, getResources().getString(R.string.title_rso_confirm));
        extras.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.msg_rso_join_confirm));
        intent.putExtras(extras);
        startActivityForResult(intent, CODE_RSO_CONFIRM);
    }

    /**
     * Refuses to send and shows the server-down message when the company is not listed as
     * available. Otherwise it sends the current seat and payment fields; the reply arrives in
     * CmdHandler as MSG_RSO_JOIN.
     */
    private void makeOrder() {
        if (!AvailableCompanies.isAvailable(company.getId())) {
            showErrorDialog(String.format(getString(R.string.msg_err_server_down), company.name));
            return;
        }
        JoinRideShareOrderRequest request = new JoinRideShareOrderRequest();
        request.OrderSharedId = order.SharedOrderId;
        request.ClientCardNumber = pickedClientCard;
        request.PaymentType = pickedPaymentMethod;
        request.SeatCount = rsoSlots;
        TPCommandMaker.sendTPCommand(request);
    }

    public void click_btnChooseClientCard(View view) {
        Log.d(TAG, "click_btnChooseClientCard()");
        // A click is acted on only when Utils.isDoubleClick accepts it, and only then is the stamp
        // moved forward.
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            sendGoogleAnalyticsEvent(GA_Events.ORD_CARD_PRESS);

            Bundle extras = new Bundle();
            // The picker receives the company id so that it can offer that brand's cards.
            extras.putLong(PickClientCard.EXTRA_BRAND_ID, company.getId());
            Intent intent = new Intent(this, PickClientCard.class);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_PICK_CLIENT_CARD);
        }
    }

    public void click_btnPaymentMethod(View view) {
        Log.d(TAG, "click_btnPaymentMethod()");

        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            Bundle extras = new Bundle();
            extras.putLong(PaymentPreSelectionActivity.EXTRA_COMPANY_ID, company.getId());
            Intent intent = new Intent(JoinRideShareActivity.this, PaymentPreSelectionActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, CODE_PAYMENT_SELECTION);
        }
    }

    private void showErrorDialog(String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");

        // Results from the card picker and the payment picker share one branch, because both end
        // in a payment method plus an optional card.
        switch (requestCode) {
            case CODE_PICK_CLIENT_CARD:
            case CODE_PAYMENT_SELECTION:
                if (resultCode == Activity.RESULT_OK) {
                    // A card picked in PickClientCard is a client card payment (3). A missing
                    // extra gives 0, which falls to the default branch and clears the card.
                    pickedPaymentMethod = requestCode == CODE_PICK_CLIENT_CARD ? 3 : data.getIntExtra(PaymentPreSelectionActivity.EXTRA_METHOD, 0);
                    switch (pickedPaymentMethod) {
                        case 1:
                            txtPaymentMethod.setText(getString(R.string.label_payment_cash));
                            pickedClientCard = "";
                            break;
                        case 2:
                            txtPaymentMethod.setText(getString(R.string.label_payment_bank));
                            pickedClientCard = "";
                            break;
                        case 3:
                            // Both request codes read the card under PaymentPreSelectionActivity's
                            // key. The label stays unchanged until the validation reply arrives.
                            String cardToValidate = data.getStringExtra(PaymentPreSelectionActivity.EXTRA_CLIENT_CARD);
                            ValidateCardRequest request = new ValidateCardRequest();
                            request.BrandId = company.id;
                            request.CardNumber = cardToValidate;
                            request.Language = LocaleManager.getLocale(getResources()).getLanguage();
                            // The handler is registered again before sending, so that the
                            // MSG_VALIDATE_CARD reply reaches CmdHandler.
                            TPParser.setHandler(handler);
                            SendCmdTask task = new SendCmdTask();
                            task.execute(request);
                            break;
                        default:
                            txtPaymentMethod.setText(getString(R.string.label_pay));
                            pickedClientCard = "";
                            break;
                    }
                }
                break;
            case CODE_RSO_CONFIRM:
                // Compares with MSG_YES, not Activity.RESULT_OK (-1), so only that exact
                // confirmation code starts the order.
                if (resultCode == DialogYesNoActivity.MSG_YES) {
                    Log.i(TAG, "creation confirmed by user");
                    makeOrder();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends an analytics event in the ACTION_REPEAT category with the given action, under the
     * RepeatOrderActivity screen name.
     */
    private void sendGoogleAnalyticsEvent(String action) {
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(RepeatOrderActivity.class.getSimpleName());
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_REPEAT)
                .setAction(action)
                .build();
        tracker.send(params);
    }

    private void showErrorDialog(String title, String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Serialises only the first message to JSON with Gson and writes it through CommandHandler on
     * a background thread.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {

        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }

    }

    /**
     * The handler is created in a field initializer while the activity is built on the main
     * thread, so handleMessage runs there and may touch the views.
     */
    private class CmdHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // join ride share response
                case TPParser.MSG_RSO_JOIN:
                    JoinRideShareOrderResponse joinResponse = (JoinRideShareOrderResponse) msg.obj;
                    // Both outcomes unregister and finish; a failure first starts the error dialog
                    // with the server's status text, then reports RESULT_CANCELED.
                    if (joinResponse.isSuccess()) {
                        shutdown();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        showErrorDialog(joinResponse.getStatus(JoinRideShareActivity.this));
                        shutdown();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;

                // validate card response
                case TPParser.MSG_VALIDATE_CARD:
                    ValidateCardResponse response = (ValidateCardResponse) msg.obj;
                    // A card is kept only when the request succeeded and the server judged the
                    // card valid. The stored number comes from the response, not from what the
                    // picker returned.
                    if (response.isSuccess() && response.IsValid) {
                        pickedClientCard = response.CardNumber;
                        txtPaymentMethod.setText(pickedClientCard);
                    } else {
                        pickedClientCard = "";
                        // No card is kept, so no card payment is either: back to no method chosen.
                        pickedPaymentMethod = 0;
                        txtPaymentMethod.setText(getString(R.string.label_pay));
                        showErrorDialog("", response.getStatus(JoinRideShareActivity.this));
                    }
                    break;
            }
        }
    }
}
