/*
 * Shows the pending taxi order (pickup, destination, time, notes, payment and ride-share seats),
 * lets the user change each part, fetches price estimates for the selected companies and submits
 * the order. Order state is copied from the static CurrentOrder into fields on create and written
 * back before the screen hands control to the map. Requests go out as JSON through SendCmdTask or
 * MakeOrderTask. Price and card-validation replies come back through TPParser to CmdHandler, which
 * updates the views. Sub-screens are started for a result and handled in onActivityResult, and
 * every path that finishes the screen calls shutDown first to detach the handler and the receiver.
 */
package dalrotro.xtaxer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.MakeOrderRequest;
import com.dranodor.core.network.commands.MakePostponedOrderRequest;
import com.dranodor.core.network.commands.MakeRideShareOrderRequest;
import com.dranodor.core.network.commands.ValidateCardRequest;
import com.dranodor.core.network.commands.ValidateCardResponse;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.PositionTrck;
import com.dranodor.core.network.structures.RSOrderSimple;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.network.cmds.FIND_ADDRESS;
import com.dranodor.core.tp.network.cmds.GetRidePriceRequest;
import com.dranodor.core.tp.network.cmds.GetRidePriceResponse;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.AvailableCompanies;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.dranodor.core.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.ui.AddressAutoCompleteActivity;
import dalrotro.xtaxer.ui.DialogYesNoActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.PaymentPreSelectionActivity;
import dalrotro.xtaxer.ui.PickClientCard;
import dalrotro.xtaxer.ui.TimePicker2Activity;
import dalrotro.xtaxer.ui.pager.CompanyFragmentPriceAdapter;
import dalrotro.xtaxer.utils.LocaleManager;

public class OrderConfirmationActivity extends FragmentActivity {
    private final String TAG = OrderConfirmationActivity.class.getSimpleName();
    public static final String EXTRA_CANCEL_DEST = "$canceldest";
    /**
     * Key for the LatLng handed back to the caller when the user taps the pickup or destination
     * row; it may hold null when that point was never set on the map.
     */
    public static final String EXTRA_COORDS_TO_CENTER = "$coordstocenter";
    /**
     * Result codes passed to setResult so the caller knows whether to let the user pick the
     * destination (666) or the pickup (667) on the map.
     */
    public static final int RESULT_SELECT_DEST = 666;
    public static final int RESULT_SELECT_LOC = 667;
    /**
     * Request codes for startActivityForResult. Because they are final and set from constants,
     * they are constant variables and can serve as case labels in onActivityResult.
     */
    private final byte CODE_TIMEPICKER = 1;
    private final byte CODE_CHANGE_FROM = 2;
    private final byte CODE_CHANGE_TO = 3;
    private final byte CODE_PICK_CLIENT_CARD = 4;
    private final byte CODE_ORDER_CONFIRM = 5;
    private final byte CODE_PAYMENT_SELECTION = 6;
    private final byte CODE_PAYMENT_SELECTION_NO_CONFIRM = 7;

    private TextView txtAddressFrom;
    private TextView txtAddressTo;
    private TextView txtTimeChooser;
    private TextView txtDestinationSelection;
    private EditText txtNotes;
    private TextView txtEstPrice;
    private TextView txtPaymentMethod;
    private SwitchCompat switchRideshare;
    /**
     * Pager adapter holding only the companies the user has selected. loadCompanies also uses it
     * as its lock object.
     */
    private CompanyFragmentPriceAdapter companyAdapter;
    private ViewPager mPager;

    //rso (ride share order)
    private LinearLayout layoutSlots;
    /**
     * Seat counter views, which matter only while the ride-share switch is on.
     */
    private TextView txtRsoSlots;
    private ImageView icRso;
    private ImageView icAddRsoSlot;
    private ImageView icRemoveRsoSlot;

    /**
     * Order state mirrored from CurrentOrder. It is loaded in loadCurrentOrder and written back in
     * saveCurrentOrder.
     */
    private Addr addressFrom;
    private Addr addressTo;
    /**
     * When set, these coordinates take precedence over addressFrom's LAT/LON as the pickup point.
     * A non-null manualDestination is also what allows a price request.
     */
    private LatLng manualLocation;
    private LatLng manualDestination;
    private int companyId;
    private String pickedTime;
    private String pickedClientCard;
    /**
     * Payment codes as handled in onActivityResult: 0 means nothing chosen, 1 cash, 2 and 4 show
     * the bank label, and 3 means a client card is validated. pickedClientCard is an empty string
     * whenever no card is held.
     */
    private int pickedPaymentMethod;
    private Company company;
    /**
     * 0 while ride share is off. Otherwise the switch listener and the +/- buttons keep it between
     * 1 and XConfiguration.RSO_MAX_SEAT_COUNT.
     */
    private int rsoSlots;
    private boolean isRsOrder;

    /**
     * Time of the last accepted tap in SystemClock.elapsedRealtime() milliseconds. Every debounced
     * handler passes this one shared value to Utils.isDoubleClick.
     */
    private long lastClickTime = 0;
    /**
     * Company shown in the pager. loadCompanies sets it from the default company, and
     * onPageSelected sets it when the user swipes.
     */
    private Company selectedCompany;

    /**
     * Wraps the base context with LocaleManager's locale before any resources are read, so the
     * layout inflated in onCreate uses the app language.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_confirmation);
        // Registered here, so it must be unregistered on every way out. shutDown and onDestroy
        // both try, catching the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is no longer registered.
        registerReceiver(companiesRefreshReceiver, new IntentFilter(DranoDorActivity.ACTION_REFRESH_COMPANIES));
        //init fields
        txtTimeChooser = findViewById(R.id.txt_time_chooser);
        txtDestinationSelection = findViewById(R.id.label_address_to);
        txtAddressFrom = findViewById(R.id.txt_address_from);
        txtAddressTo = findViewById(R.id.txt_address_to);
        txtNotes = findViewById(R.id.txt_notes);
        // Turning off horizontal scrolling lets the notes wrap over several lines while the IME
        // shows a Done action instead of a newline.
        txtNotes.setHorizontallyScrolling(false);
        txtNotes.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtNotes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction");
                Log.d(TAG, "action = " + actionId);
                Log.d(TAG, "event = " + event);

                boolean handled = false;

                // Only a hardware or soft ENTER key-down is consumed and hides the keyboard. A
                // Done action arrives with a null event, returns false and is left to the default
                // handling.
                if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Log.d(TAG, "enter captured");
                    //hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        txtEstPrice = findViewById(R.id.txt_est_price);
        // Stays blank until a price reply or a cached estimate fills it.
        txtEstPrice.setText("");
        txtPaymentMethod = findViewById(R.id.txt_payment_method);
        switchRideshare = findViewById(R.id.sw_rideshare);

        layoutSlots = findViewById(R.id.layout_slots);
        txtRsoSlots = findViewById(R.id.txt_slots);
        icRso = findViewById(R.id.ic_rso);
        // Kept disabled until the ride-share switch is checked; the switch listener enables it.
        icRso.setEnabled(false);
        icAddRsoSlot = findViewById(R.id.ic_add_rso_slot);
        icRemoveRsoSlot = findViewById(R.id.ic_add_remove_slot);
        // Must run after switchRideshare, icAddRsoSlot and icRemoveRsoSlot are found, because it
        // attaches listeners to them.
        setupFieldListeners();

        //page indicator
        companyAdapter = new CompanyFragmentPriceAdapter(getSupportFragmentManager());

        // The adapter is attached before loadCompanies fills it, so the refresh and setCurrentItem
        // calls there act on a pager that is already wired.
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(companyAdapter);

        // On a swipe, the new company becomes the default in CompanyManager and CurrentOrder, a
        // fresh price is requested, and the payment choice and ride-share views are reset for that
        // company.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.w(TAG, "ViewPager.OnPageChangeListener() onPageSelected() " + position);
                selectedCompany = companyAdapter.getCompanyByPosition(position);
                Log.d(TAG, String.format("Selected company: %s", selectedCompany.getName()));
                // Writing the default here means a later loadCompanies (for example on a refresh
                // broadcast) picks this same company again.
                CompanyManager.setDefault(selectedCompany.getId());
                CurrentOrder.companyId = selectedCompany.getId();
                companyId = selectedCompany.getId();
                company = selectedCompany;
                // Shows any estimate already cached on the company. loadCompanies blanks these, so
                // after a reload the text waits for the next price reply.
                if (!TextUtils.isEmpty(selectedCompany.estPriceInfo)) {
                    txtEstPrice.setText(selectedCompany.estPriceInfo);
                }
                //request price
                requestRidePrice();
                //reset card/payment type on company change
                pickedClientCard = "";
                // A validated card was checked against the previous company's id (BrandId), so the
                // card and payment method are cleared and the label reverts to the generic pay
                // text.
                pickedPaymentMethod = 0;
                txtPaymentMethod.setText(getString(R.string.label_pay));
                // For a company with ride share, the section is only made visible; the switch
                // state is left as it was.
                if (company.hasRso) {
                    //show rideshare views
                    Log.d(TAG, "Enabling RSO visibility for company " + company.id);
                    findViewById(R.id.layout_rideshare).setVisibility(View.VISIBLE);
                    findViewById(R.id.spacer_rso).setVisibility(View.VISIBLE);
                } else {
                    //hide rideshare views
                    Log.d(TAG, "Disabling RSO visibility for company " + company.id);
                    // Without ride share, every ride-share value is zeroed so makeOrder cannot
                    // take the ride-share path. setChecked(false) also fires the switch listener
                    // when the switch was on.
                    layoutSlots.setVisibility(View.GONE);
                    findViewById(R.id.layout_rideshare).setVisibility(View.GONE);
                    findViewById(R.id.spacer_rso).setVisibility(View.GONE);
                    switchRideshare.setChecked(false);
                    isRsOrder = false;
                    icRso.setEnabled(false);
                    rsoSlots = 0;
                    txtRsoSlots.setText("");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged");
            }
        });

        // Fills the adapter and picks selectedCompany. loadCurrentOrder then takes companyId and
        // company from CurrentOrder, which onPageSelected may already have updated.
        loadCompanies();

        getIntent().getExtras();
        loadCurrentOrder();
        initScreen();
        requestRidePrice();
        // Initial visibility for the company loaded from CurrentOrder; later swipes are handled by
        // onPageSelected.
        if (company.hasRso) {
            //show rideshare views
            Log.d(TAG, "Enabling RSO visibility");
            findViewById(R.id.layout_rideshare).setVisibility(View.VISIBLE);
            findViewById(R.id.spacer_rso).setVisibility(View.VISIBLE);
        }
        txtAddressFrom.setSelected(true);
        txtAddressTo.setSelected(true);

        // Positions the pager on the selected company once the lists and fields are in place.
        mPager.setCurrentItem(companyAdapter.getPositionByCompany(selectedCompany));
    }

    /**
     * Copies the shared order into this screen's fields. Notes are not copied here; initScreen
     * reads them straight from CurrentOrder.
     */
    private void loadCurrentOrder() {
        Log.d(TAG, "loadCurrentOrder()");
        manualDestination = CurrentOrder.manualDestination;
        addressTo = CurrentOrder.addressTo;
        addressFrom = CurrentOrder.addressFrom;
        manualLocation = CurrentOrder.manualLocation;
        companyId = CurrentOrder.companyId;
        pickedTime = CurrentOrder.time;
        company = CompanyManager.getById(companyId);
        pickedTime = CurrentOrder.time;
        pickedClientCard = CurrentOrder.clientCard;
        pickedPaymentMethod = CurrentOrder.paymentMethod;
        isRsOrder = CurrentOrder.isRso;
        rsoSlots = CurrentOrder.rsoSlots;
    }

    /**
     * Writes the fields back, including the current notes text, so that returning to this screen
     * after the map restores everything. It is called just before the screen hands control to the
     * map.
     */
    private void saveCurrentOrder() {
        Log.d(TAG, "saveCurrentOrder()");
        CurrentOrder.companyId = companyId;
        CurrentOrder.addressFrom = addressFrom;
        CurrentOrder.manualLocation = manualLocation;
        CurrentOrder.addressTo = addressTo;
        CurrentOrder.manualDestination = manualDestination;
        CurrentOrder.time = pickedTime;
        CurrentOrder.notes = txtNotes.getText().toString();
        CurrentOrder.clientCard = pickedClientCard;
        CurrentOrder.paymentMethod = pickedPaymentMethod;
        CurrentOrder.isRso = isRsOrder;
        CurrentOrder.rsoSlots = rsoSlots;
    }

    /**
     * Rebuilds the pager from CompanyManager. Every company's cached estimate is cleared, only
     * selected ones are added, and the last company reporting isDefault becomes selectedCompany.
     * If none does, selectedCompany keeps its previous value.
     */
    private void loadCompanies() {
        Log.d(TAG, "loadCompanies()");
        // Locks on the adapter so that a rebuild from the broadcast receiver and one from onCreate
        // do not interleave their clear/add calls.
        synchronized (companyAdapter) {
            companyAdapter.clear();
            int id;
            Company c;
            for (Iterator<Integer> itr = CompanyManager.getIterator(); itr.hasNext(); ) {
                id = itr.next();
                c = CompanyManager.getById(id);
                c.estPriceInfo = "";
                if (c.isSelected()) {
                    companyAdapter.addCompany(c);
                }
                if (c.isDefault()) {
                    selectedCompany = c;
                }
            }
            // One refresh after all additions, instead of one per company.
            companyAdapter.refresh();
            Log.d(TAG, "selected company = " + selectedCompany.getName());
            Log.d(TAG, "setting current item " + companyAdapter.getPositionByCompany(selectedCompany));
            mPager.setCurrentItem(companyAdapter.getPositionByCompany(selectedCompany));
        }
    }

    /**
     * Asks the server for prices for all selected companies at once, but only when destination
     * coordinates are known. The reply arrives later as TPParser.MSG_CALC_PRICE in CmdHandler.
     */
    private void requestRidePrice() {
        if (manualDestination != null) {
            GetRidePriceRequest request = new GetRidePriceRequest();
            request.CompanyIds = CompanyManager.getSelectedCompaniesIds();
            if (manualDestination != null) {
                request.LatDest = manualDestination.latitude;
                request.LonDest = manualDestination.longitude;
            }
            // The origin is the map point when one was chosen; otherwise it is the pickup
            // address's own coordinates. addressFrom must therefore be non-null when
            // manualLocation is null.
            if (manualLocation != null) {
                request.Lat = manualLocation.latitude;
                request.Lon = manualLocation.longitude;
            } else {
                request.Lat = addressFrom.LAT;
                request.Lon = addressFrom.LON;
            }
            // The handler is attached before sending so the price reply (MSG_CALC_PRICE) reaches this screen.
            TPParser.setHandler(handler);
            //send cmd
            SendCmdTask task = new SendCmdTask();
            // SendCmdTask serializes the request to JSON and sends it off the main thread.
            task.execute(request);
        }
    }

    private void setupFieldListeners() {
        // Tapping the pickup row leaves this screen so the caller can show the map (see
        // requestLocationFromMap); the pencil icon instead opens address search.
        findViewById(R.id.layout_from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap too soon after the last accepted one is ignored, so the screen is not
                // finished or a sub-screen is not started twice.
                if (!Utils.isDoubleClick(lastClickTime)) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    requestLocationFromMap();
                }
            }
        });

        findViewById(R.id.layout_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isDoubleClick(lastClickTime)) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    requestDestinationFromMap();
                }
            }
        });

        findViewById(R.id.ic_edit_from).setOnClickListener(fromClickListener);
        findViewById(R.id.ic_edit_to).setOnClickListener(toClickListener);

        //switchRideshare
        switchRideshare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Keeps the ride-share state in step with the switch. Turning it on starts at 1 seat
            // if none were set, and the destination hint changes because validateOrder requires a
            // destination for ride share. Turning it off zeroes the seats.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRsOrder = isChecked;
                icRso.setEnabled(isChecked);
                layoutSlots.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    txtAddressTo.setHint(R.string.hint_destination);
                    if (rsoSlots == 0) {
                        rsoSlots = 1;
                    }
                    // Shows chosen/maximum seats; for example, 1 seat with a maximum of 4 reads
                    // "1/4".
                    txtRsoSlots.setText(String.format(Locale.getDefault(), "%d/%d", rsoSlots, XConfiguration.RSO_MAX_SEAT_COUNT));
                } else {
                    txtAddressTo.setHint(R.string.txt_optional);
                    rsoSlots = 0;
                    txtRsoSlots.setText("");
                }
            }
        });

        icAddRsoSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[click] - add rso slot");
                // Caps at RSO_MAX_SEAT_COUNT. The label is redrawn even when the cap stops the
                // increment.
                if (rsoSlots < XConfiguration.RSO_MAX_SEAT_COUNT) {
                    rsoSlots++;
                }
                txtRsoSlots.setText(String.format(Locale.getDefault(), "%d/%d", rsoSlots, XConfiguration.RSO_MAX_SEAT_COUNT));
            }
        });

        icRemoveRsoSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[click] - remove rso slot");
                // Floors at 1, so a ride-share order always asks for at least one seat.
                if (rsoSlots > 1) {
                    rsoSlots--;
                }
                txtRsoSlots.setText(String.format(Locale.getDefault(), "%d/%d", rsoSlots, XConfiguration.RSO_MAX_SEAT_COUNT));
            }
        });
    }

    /**
     * Returns to the caller with RESULT_SELECT_DEST so it can show the map. The current state is
     * saved first, and this screen's price data is cleared because it will be recomputed on
     * return.
     */
    private void requestDestinationFromMap() {
        sendGoogleAnalyticsEvent(GA_Events.ORD_TO_CHANGE_MAP);
        companyAdapter.clearPriceInfo();
        saveCurrentOrder();
        Intent output = new Intent();
        // Reads the value just saved, which may be null when no destination has been set yet.
        output.putExtra(EXTRA_COORDS_TO_CENTER, CurrentOrder.manualDestination);
        setResult(RESULT_SELECT_DEST, output);
        // shutDown detaches the handler from TPParser before finish, so a late price reply does
        // not reach a closed screen.
        shutDown();
        finish();
    }

    /**
     * Same as requestDestinationFromMap but for the pickup point, returning RESULT_SELECT_LOC and
     * the manual pickup coordinates.
     */
    private void requestLocationFromMap() {
        sendGoogleAnalyticsEvent(GA_Events.ORD_FROM_CHANGE_MAP);
        companyAdapter.clearPriceInfo();
        saveCurrentOrder();
        Intent output = new Intent();
        output.putExtra(EXTRA_COORDS_TO_CENTER, CurrentOrder.manualLocation);
        setResult(RESULT_SELECT_LOC, output);
        shutDown();
        finish();
    }

    private void init() {
        if (addressFrom != null) {
            txtAddressFrom.setText(addressFrom.toOrderDetailsString());
        }
    }

    /**
     * Fills the views from the loaded fields and from CurrentOrder. It ends by setting the switch,
     * which fires the switch listener only if the state actually changes; for example, with
     * isRsOrder true and 2 saved seats, the listener keeps 2 and shows the slot row.
     */
    private void initScreen() {
        //init placemarks
        if (addressFrom != null) {
            txtAddressFrom.setText(addressFrom.toOrderDetailsString());
        }
        if (addressFrom != null) {
            txtAddressFrom.setText(addressFrom.toOrderDetailsString());
        }
        if (addressTo != null) {
            txtAddressTo.setText(addressTo.toOrderDetailsString());
        }
        //init time chooser
        if (!TextUtils.isEmpty(pickedTime)) {
            txtTimeChooser.setText(pickedTime);
        }
        //init notes
        txtNotes.setText(CurrentOrder.notes);
        //init client card
        if (!TextUtils.isEmpty(CurrentOrder.clientCard)) {
            // A stored client card number takes precedence over the payment-method label.
            txtPaymentMethod.setText(CurrentOrder.clientCard);
        } else {
            //init payment method by default
            switch (pickedPaymentMethod) {
                case 1:
                    txtPaymentMethod.setText(getString(R.string.label_payment_cash));
                    break;
                case 2:
                    txtPaymentMethod.setText(getString(R.string.label_payment_bank));
                    break;
                default:
                    txtPaymentMethod.setText(getString(R.string.label_pay));
            }
        }
        //init rideshare flag
        switchRideshare.setChecked(isRsOrder);
    }

    private void initWithDestination() {
        if (addressFrom != null) {
            txtAddressFrom.setText(addressFrom.toOrderDetailsString());
        }
        if (addressTo != null) {
            txtAddressTo.setText(addressTo.toOrderDetailsString());
        }
        //init time chooser
        if (!TextUtils.isEmpty(pickedTime)) {
            txtTimeChooser.setText(pickedTime);
        }
        //init notes
        txtNotes.setText(CurrentOrder.notes);
        //init payment method
        txtPaymentMethod.setText(CurrentOrder.clientCard);
    }

    /**
     * Teardown used before every finish in this class. It drops pending MSG_BUTTON_TRIGGER
     * messages, unregisters the refresh receiver if it is still registered, and detaches this
     * screen's handler from TPParser.
     */
    private void shutDown() {
        //clear handler
        if (handler != null) {
            // MSG_BUTTON_TRIGGER is only ever removed here; no other code shown posts it.
            handler.removeMessages(handler.MSG_BUTTON_TRIGGER);
        }
        try {
            unregisterReceiver(companiesRefreshReceiver);
        } catch (IllegalArgumentException e) {
            ;
        }
        //clear tpparser handler
        TPParser.removeHandler();
    }

    /**
     * Back discards the whole shared order, unlike the map path, which saves it.
     */
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        sendGoogleAnalyticsEvent(GA_Events.ORD_BACK);
        // Clearing CurrentOrder means the caller starts with no order state.
        CurrentOrder.clear();
        setResult(RESULT_CANCELED);
        shutDown();
        super.onBackPressed();
    }

    /**
     * Unregisters again because the activity can be destroyed without passing through shutDown.
     * The catch covers the usual case where shutDown already did it.
     */
    public void onDestroy() {
        try {
            unregisterReceiver(companiesRefreshReceiver);
        } catch (IllegalArgumentException e) {
            ;
        }
        super.onDestroy();
        this.finish();
    }

    //button actions
    public void click_btnCancel(View view) {
        Log.d(TAG, "click_btnCancel()");
        sendGoogleAnalyticsEvent(GA_Events.ORD_BACK);
        CurrentOrder.clear();
        shutDown();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Validates first, then asks for confirmation in a yes/no dialog. The order itself is sent
     * only from onActivityResult when that dialog returns MSG_YES.
     */
    public void click_btnConfirm(View view) {
        Log.d(TAG, "click_btnConfirm()");
        // The debounce stops a double tap from opening two confirmation dialogs, which could lead
        // to two orders.
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            if (!validateOrder()) {
                Log.e(TAG, "order validation error");
                return;
            }
            Intent intent = new Intent(this, DialogYesNoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(DialogYesNoActivity.EXTRA_TITLE, getResources().getString(R.string.title_order_confirm));
            // The ride-share text is formatted with the seat count and XConfiguration.RSO_DELAY.
            if (isRsOrder) {
                bundle.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.msg_rso_order_confirm, rsoSlots, XConfiguration.RSO_DELAY));
            } else {
                bundle.putString(DialogYesNoActivity.EXTRA_INFO, getResources().getString(R.string.msg_order_confirm));
            }
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_ORDER_CONFIRM);
        }
    }

    /**
     * Opens the time picker. Its result sets pickedTime, which later makes makeOrder send a
     * postponed order.
     */
    public void click_btnChooseTime(View view) {
        Log.d(TAG, "click_btnChooseTime()");
        if (!Utils.isDoubleClick(lastClickTime)) {
            sendGoogleAnalyticsEvent(GA_Events.ORD_SET_TIME);
            lastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(this, TimePicker2Activity.class);
            startActivityForResult(intent, CODE_TIMEPICKER);
        }
    }

    /**
     * The card picker receives the company id as a long brand id. The chosen card is held only
     * after the server validates it.
     */
    public void click_btnChooseClientCard(View view) {
        Log.d(TAG, "click_btnChooseClientCard()");
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            sendGoogleAnalyticsEvent(GA_Events.ORD_CARD_PRESS);
            Bundle bundle = new Bundle();
            bundle.putLong(PickClientCard.EXTRA_BRAND_ID, companyId);
            Intent intent = new Intent(this, PickClientCard.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_PICK_CLIENT_CARD);
        }
    }

    /**
     * Opens the payment choice for the current company; the result is handled under
     * CODE_PAYMENT_SELECTION.
     */
    public void click_btnPaymentMethod(View view) {
        Log.d(TAG, "click_btnPaymentMethod()");
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            Bundle bundle = new Bundle();
            bundle.putLong(PaymentPreSelectionActivity.EXTRA_COMPANY_ID, companyId);
            Intent intent = new Intent(this, PaymentPreSelectionActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, CODE_PAYMENT_SELECTION);
        }
    }

    public void click_btnRideShare(View view) {
        Log.d(TAG, "click_btnRideShare()");
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own error dialog:
     * blocked profile, company not available, then, for ride share only, a missing destination or
     * no usable card. It returns true only when every check passes.
     */
    private boolean validateOrder() {
        Log.d(TAG, "validateOrder()");
        boolean valid = false;
        if (TPProfile.Blocked) {
            showErrorDialog("", getString(R.string.msg_err_client_blocked));
        } else if (!AvailableCompanies.isAvailable(company.getId())) {
            showErrorDialog("", String.format(getString(R.string.msg_err_server_down), company.name));
        } else {
            if (isRsOrder) {
                //perform checks for payments and destination selection
                if (addressTo == null) {
                    showErrorDialog("", getString(R.string.msg_rso_no_destination));
                    return false;
                }
                // Ride share needs either a client card for this company or any bank card.
                if (!TPProfile.hasClientCardsForCompany(company.getId()) && !TPProfile.hasBankCards()) {
                    showErrorDialog("", getString(R.string.msg_rso_no_cards));
                    return false;
                }
            }
            valid = true;
        }
        return valid;
    }

    //handler
    private CmdHandler handler = new CmdHandler();

    /**
     * Receives replies routed by TPParser. Price replies update the estimate text and the pager;
     * card replies decide whether the picked card is kept.
     */
    private class CmdHandler extends Handler {
        /**
         * Only referenced in shutDown, where its pending messages are removed.
         */
        public final byte MSG_BUTTON_TRIGGER = 2;

        @Override
        public void handleMessage(Message msg) {
            GetRidePriceResponse response;
            ValidateCardResponse vcardResponse;
            switch (msg.what) {
                case TPParser.MSG_CALC_PRICE:
                    //ride price response
                    response = (GetRidePriceResponse) msg.obj;
                    if (response.isSuccess()) {
                        // Prices is looked up with a Long key because an int autoboxes to Integer,
                        // which would not match a Long key in the map.
                        txtEstPrice.setText(String.valueOf(response.Prices.get(Long.valueOf(company.getId()))));
                        // The full map goes to the adapter, so every company page can show its own
                        // price, not just the current one.
                        companyAdapter.updatePriceInfo(response.Prices);
                    } else {
                        //error
                        txtEstPrice.setText(getString(R.string.msg_err_cant_calc_price));
                    }
                    break;
                case TPParser.MSG_VALIDATE_CARD:
                    //card validation response
                    vcardResponse = (ValidateCardResponse) msg.obj;
                    // Both a failed request and a card the server marks invalid clear the card and
                    // the payment method.
                    if (!vcardResponse.isSuccess() || !vcardResponse.IsValid) {
                        pickedClientCard = "";
                        // No card is kept, so no card payment is either: back to no method chosen.
                        pickedPaymentMethod = 0;
                        txtPaymentMethod.setText(getString(R.string.label_pay));
                        showErrorDialog("", vcardResponse.getStatus(OrderConfirmationActivity.this));
                    } else {
                        // Stores the card number from the server reply rather than the text that
                        // was sent. pickedPaymentMethod keeps whatever value the path that started
                        // the validation set.
                        pickedClientCard = vcardResponse.CardNumber;
                        txtPaymentMethod.setText(pickedClientCard);
                    }
                    break;
            }
        }
    }//end handler

    /**
     * Chooses the request type: ride share goes to makeRsOrder; otherwise a picked time sends a
     * postponed order and no time sends an immediate one. Both normal requests carry the same
     * position, address, notes and payment fields.
     */
    private void makeOrder() {
        Log.d(TAG, "makeOrder()");
        if (isRsOrder) {
            //switch to rs
            Log.d(TAG, "RS-order flag detected, switching to RS-order creation...");
            makeRsOrder();
        } else {
            //make normal order
            String notes = txtNotes.getText().toString();
            //check for postponed order
            if (!TextUtils.isEmpty(pickedTime)) {
                //postponed order
                MakePostponedOrderRequest request = new MakePostponedOrderRequest();
                // MakePostponedOrderRequest is passed to MakeOrderTask, which takes
                // MakeOrderRequest, so it must be a subtype of it.
                request.ID = company.getId();
                request.NOTES = notes;
                PositionTrck[] pos = new PositionTrck[1];
                // The pickup position follows the same rule as requestRidePrice: the map point if
                // set, else the address coordinates. ADDR is still addressFrom in both cases.
                if (manualLocation == null) {
                    pos[0] = new PositionTrck(addressFrom.LAT, addressFrom.LON);
                } else {
                    pos[0] = new PositionTrck(manualLocation.latitude, manualLocation.longitude);
                }
                request.POS = pos;
                // Destination position and address are only filled when known, since an ordinary
                // order may have no destination.
                if (manualDestination != null) {
                    request.POS_TO = new PositionTrck(manualDestination.latitude, manualDestination.longitude);
                }
                request.ADDR = new Addr[]{addressFrom};
                if (addressTo != null) {
                    request.ADDR_TO = addressTo;
                }
                request.DT = pickedTime;
                request.ClientCardNumber = pickedClientCard;
                request.PaymentType = pickedPaymentMethod;
                // MakeOrderTask finishes the screen only when the send succeeds, so a failure
                // leaves the user here to retry.
                MakeOrderTask task = new MakeOrderTask();
                task.execute(request);
            } else {
                // Immediate order: the same fields as above, minus the DT time.
                MakeOrderRequest request = new MakeOrderRequest();
                request.ID = company.getId();
                request.NOTES = notes;
                PositionTrck[] pos = new PositionTrck[1];
                if (manualLocation == null) {
                    pos[0] = new PositionTrck(addressFrom.LAT, addressFrom.LON);
                } else {
                    pos[0] = new PositionTrck(manualLocation.latitude, manualLocation.longitude);
                }
                request.POS = pos;
                if (manualDestination != null) {
                    request.POS_TO = new PositionTrck(manualDestination.latitude, manualDestination.longitude);
                }
                request.ADDR = new Addr[]{addressFrom};
                if (addressTo != null) {
                    request.ADDR_TO = addressTo;
                }
                request.ClientCardNumber = pickedClientCard;
                request.PaymentType = pickedPaymentMethod;
                MakeOrderTask task = new MakeOrderTask();
                task.execute(request);
            }
        }
    }

    /**
     * Builds and sends a ride-share order, then closes at once. Unlike MakeOrderTask, it does not
     * wait for a result, so a failed send does not keep the screen open.
     */
    private void makeRsOrder() {
        Log.d(TAG, "makeRsOrder()");
        MakeRideShareOrderRequest request = new MakeRideShareOrderRequest();
        RSOrderSimple order = new RSOrderSimple();
        //order params
        order.ADDR_FROM = addressFrom;
        order.ADDR_TO = addressTo;
        order.CompanyId = company.getId();
        //payment params
        request.ClientCardNumber = pickedClientCard;
        request.PaymentType = pickedPaymentMethod;
        //time calculation
        if (TextUtils.isEmpty(pickedTime)) {
            //no time is set, add XConfiguration.RSO_DELAY and use it as the datetime of order execution
            Calendar calendar = Utils.getFixCalendar();
            // With no picked time, the execution time is now plus RSO_DELAY minutes; for example,
            // 14:50 with a delay of 15 gives 15:05, and Calendar rolls the date forward past
            // midnight.
            calendar.add(Calendar.MINUTE, XConfiguration.RSO_DELAY);
            // Machine-readable for the server, so always ASCII digits.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            order.OrderTime = sdf.format(calendar.getTimeInMillis());
        } else {
            // A picked time is used as given by the time picker, without reformatting.
            order.OrderTime = pickedTime;
        }
        request.Order = order;
        //desired number of slots
        request.SeatCount = rsoSlots;
        //send cmd
        SendCmdTask task = new SendCmdTask();
        // Sent as a generic command; its reply, if any, is not handled by CmdHandler here.
        task.execute(request);
        sendGoogleAnalyticsEvent(String.format(GA_Events.ORD_MAKE_RSO, company.getName()));
        // Closing right after execute is acceptable because the task holds the request and does
        // not touch the views.
        shutDown();
        finish();
    }

    /**
     * Routes each sub-screen result by its request code. Some cases request a new price after the
     * pickup or destination changes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_TIMEPICKER:
                if (resultCode == RESULT_OK) {
                    pickedTime = data.getStringExtra(TimePicker2Activity.EXTRA_DATETIME);
                    if (pickedTime != null) {
                        txtTimeChooser.setText(pickedTime);
                    }
                } else {
                    // Any non-OK result from the time picker, including cancel, turns the order
                    // back into an immediate one.
                    pickedTime = null;
                    txtTimeChooser.setText(R.string.txt_now);
                }
                break;
            case CODE_CHANGE_FROM:
                if (resultCode == RESULT_OK) {
                    FIND_ADDRESS addr = (FIND_ADDRESS) data.getSerializableExtra(AddressAutoCompleteActivity.EXTRA_ADDRESS);
                    if (addr != null) {
                        // The search result becomes the pickup address, and its coordinates become
                        // manualLocation so that price and order use the same point.
                        addressFrom = new Addr(addr);
                        txtAddressFrom.setText(addressFrom.toOrderDetailsString());
                        manualLocation = new LatLng(addr.LAT, addr.LON);
                        requestRidePrice();
                    }
                }
                requestRidePrice();
                break;
            case CODE_CHANGE_TO:
                if (resultCode == RESULT_OK) {
                    FIND_ADDRESS addr = (FIND_ADDRESS) data.getSerializableExtra(AddressAutoCompleteActivity.EXTRA_ADDRESS);
                    if (addr != null) {
                        addressTo = new Addr(addr);
                        txtAddressTo.setText(addressTo.toOrderDetailsString());
                        manualDestination = new LatLng(addr.LAT, addr.LON);
                        requestRidePrice();
                    } else {
                        // An OK result with no address means the destination was cleared. Both the
                        // shared order and the fields are nulled, so requestRidePrice then sends
                        // nothing and the price text stays blank.
                        CurrentOrder.manualDestination = null;
                        CurrentOrder.addressTo = null;
                        manualDestination = CurrentOrder.manualDestination;
                        addressTo = CurrentOrder.addressTo;
                        txtAddressTo.setText(R.string.txt_optional);
                        txtEstPrice.setText("");
                    }
                } else {
                    // On cancel, the existing destination text is restored.
                    if (addressTo != null) {
                        txtAddressTo.setText(addressTo.toOrderDetailsString());
                    }
                }
                requestRidePrice();
                break;
            case CODE_PICK_CLIENT_CARD:
                if (resultCode == RESULT_OK) {
                    // The picked card is not kept yet; it is sent for validation and the outcome
                    // arrives as MSG_VALIDATE_CARD in CmdHandler.
                    String cardToValidate = data.getStringExtra(PickClientCard.EXTRA_CARD);
                    ValidateCardRequest request = new ValidateCardRequest();
                    request.BrandId = company.id;
                    request.CardNumber = cardToValidate;
                    request.Language = LocaleManager.getLocale(getResources()).getLanguage();
                    // The handler is attached before sending so the validation reply reaches this
                    // screen.
                    TPParser.setHandler(handler);
                    //send cmd
                    SendCmdTask task = new SendCmdTask();
                    task.execute(request);
                }
                break;
            case CODE_ORDER_CONFIRM:
                // confirmed in the yes/no dialog
                if (resultCode == DialogYesNoActivity.MSG_YES) {
                    Log.i(TAG, "creation confirmed by user");
                    // Reached only after validateOrder passed in click_btnConfirm and the user
                    // answered yes.
                    makeOrder();
                }
                break;
            case CODE_PAYMENT_SELECTION:
            case CODE_PAYMENT_SELECTION_NO_CONFIRM:
                // Methods 1, 2 and 4 set their label and drop any client card; 4 uses the bank
                // label. Method 3 is a client card that is stored only after ValidateCardResponse
                // (MSG_VALIDATE_CARD) accepts it. Under NO_CONFIRM, methods 1, 2 and 4 place the order at once.
                if (resultCode == RESULT_OK) {
                    // A missing extra yields 0, which falls to the default case and shows the
                    // generic label.
                    pickedPaymentMethod = data.getIntExtra(PaymentPreSelectionActivity.EXTRA_METHOD, 0);
                    switch (pickedPaymentMethod) {
                        case 1:
                            txtPaymentMethod.setText(getString(R.string.label_payment_cash));
                            pickedClientCard = "";
                            if (CODE_PAYMENT_SELECTION_NO_CONFIRM == requestCode) {
                                makeOrder();
                            }
                            break;
                        case 2:
                            txtPaymentMethod.setText(getString(R.string.label_payment_bank));
                            pickedClientCard = "";
                            if (CODE_PAYMENT_SELECTION_NO_CONFIRM == requestCode) {
                                makeOrder();
                            }
                            break;
                        // The card is validated first; the label and pickedClientCard change only
                        // when CmdHandler receives the reply. No order is placed here, even under
                        // NO_CONFIRM.
                        case 3:
                            String cardToValidate = data.getStringExtra(PaymentPreSelectionActivity.EXTRA_CLIENT_CARD);
                            ValidateCardRequest request = new ValidateCardRequest();
                            request.BrandId = company.id;
                            request.CardNumber = cardToValidate;
                            request.Language = LocaleManager.getLocale(getResources()).getLanguage();
                            TPParser.setHandler(handler);
                            //send cmd
                            SendCmdTask task = new SendCmdTask();
                            task.execute(request);
                            break;
                        case 4:
                            txtPaymentMethod.setText(getString(R.string.label_payment_bank));
                            pickedClientCard = "";
                            if (CODE_PAYMENT_SELECTION_NO_CONFIRM == requestCode) {
                                makeOrder();
                            }
                            break;
                        // Any other code clears the card and shows the generic pay label.
                        default:
                            txtPaymentMethod.setText(getString(R.string.label_pay));
                            pickedClientCard = "";
                            break;
                    }//end switch
                }
                break;
        }
    }

    /**
     * Starts the error dialog with the message. It does not block, so callers return on their own
     * after calling it.
     */
    private void showErrorDialog(String title, String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    //AsyncTasks
    private class MakeOrderTask extends AsyncTask<MakeOrderRequest, Void, Boolean> {

        /**
         * Runs CommandHandler.MKORD off the main thread; its boolean reports whether the order was
         * sent.
         */
        @Override
        protected Boolean doInBackground(MakeOrderRequest... msg) {
            return CommandHandler.MKORD(msg[0]);
        }//end doInBackground

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, the analytics event is logged and the screen is torn down and closed. On
            // failure, a toast is shown and the screen stays open.
            if (result) {
                sendGoogleAnalyticsEvent(String.format(GA_Events.ORD_MAKE_ORDER, company.getName()));
                shutDown();
                finish();
            } else {
                Toast.makeText(OrderConfirmationActivity.this, getString(R.string.msg_mko_not_sent), Toast.LENGTH_LONG).show();
            }
        }//end onPostExecute
    }//end MKORD task

    /**
     * Sends any command as JSON without a result. Replies come back through the TPParser handler,
     * not through this task.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {

        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            // Gson serializes the request fields under their Java names, so those names form the
            // wire format.
            String strCmd = gson.toJson(msg[0]);
            CommandHandler.sendCmd(strCmd);
            return null;
        }//end doInBackground
    }//end SendCmd task

    //touch listeners
    View.OnClickListener fromClickListener = new View.OnClickListener() {
        // Opens address search prefilled with the current pickup; the result comes back under
        // CODE_CHANGE_FROM.
        @Override
        public void onClick(View v) {
            if (!Utils.isDoubleClick(lastClickTime)) {
                lastClickTime = SystemClock.elapsedRealtime();
                sendGoogleAnalyticsEvent(GA_Events.ORD_FROM_CHANGE_MAN);
                Bundle bundle = new Bundle();
                bundle.putSerializable(AddressAutoCompleteActivity.EXTRA_ADDRESS, addressFrom);
                Intent intent = new Intent(OrderConfirmationActivity.this, AddressAutoCompleteActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, CODE_CHANGE_FROM);
            }
        }
    };

    /**
     * Same as fromClickListener for the destination, which may be null; the result comes back
     * under CODE_CHANGE_TO.
     */
    View.OnClickListener toClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Utils.isDoubleClick(lastClickTime)) {
                lastClickTime = SystemClock.elapsedRealtime();
                sendGoogleAnalyticsEvent(GA_Events.ORD_TO_CHANGE_MAN);
                Bundle bundle = new Bundle();
                bundle.putSerializable(AddressAutoCompleteActivity.EXTRA_ADDRESS, addressTo);
                Intent intent = new Intent(OrderConfirmationActivity.this, AddressAutoCompleteActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, CODE_CHANGE_TO);
            }
        }
    };

    //broadcast receiver
    private BroadcastReceiver companiesRefreshReceiver = new BroadcastReceiver() {
        // Rebuilds the pager when the company list changes. loadCompanies blanks cached estimates,
        // so prices reappear only after the next reply.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "companies refresh action received");
            if (intent.getAction().equals(DranoDorActivity.ACTION_REFRESH_COMPANIES)) {
                //refresh pager adapter
                loadCompanies();
            }
        }//end onReceive
    };//end broadcastreceiver

    //google analytics
    private void sendGoogleAnalyticsEvent(String action) {
        // Sets the screen name on the shared tracker before each event, then sends an event in the
        // ACTION_ORDER category with the given action.
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(OrderConfirmationActivity.class.getSimpleName());
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_ORDER)
                .setAction(action)
                .build();
        tracker.send(params);
    }

}//end class
