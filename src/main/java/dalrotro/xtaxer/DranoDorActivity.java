/*
 * Drives the whole order cycle from one MainHandler that ConnectionService, CommandHandler and
 * CommandParser all post to; each message moves the program state through
 * CommandHandler.setProgramState (3 idle, 4 waiting for a car, 5 car assigned, 6 in trip) and
 * switches the screen between the company pager and the order panel. CurrentOrder is the state
 * shared with the order, menu and call screens, which report back through onActivityResult by
 * request code. selectMode links the order screen to map taps: a result asks for a point, a tap
 * sends a nearest address request, and its answer reopens the order screen. Commands to the server
 * go out on AsyncTasks off the UI thread, and onDestroy undoes in turn what onCreate set up.
 */
package dalrotro.xtaxer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.media.AudioPlayer;
import com.dranodor.core.navigation.CurrentLocation;
import com.dranodor.core.navigation.TrackingTimer;
import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.CommandParser;
import com.dranodor.core.network.ConnectionService;
import com.dranodor.core.network.commands.AuthResponse;
import com.dranodor.core.network.commands.CarTrackingResponse;
import com.dranodor.core.network.commands.EndOfTripEvent;
import com.dranodor.core.network.commands.GetNearestAddressRequest;
import com.dranodor.core.network.commands.LeaveRideShareOrderRequest;
import com.dranodor.core.network.commands.LeaveRideShareOrderResponse;
import com.dranodor.core.network.commands.MakeOrderResponse;
import com.dranodor.core.network.commands.MakeRideShareOrderResponse;
import com.dranodor.core.network.commands.NeedPaymentEvent;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.PositionTrck;
import com.dranodor.core.network.structures.Trck;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.Map;

import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.map.AllCarsOverlay;
import dalrotro.xtaxer.map.CarTrackingOverlay;
import dalrotro.xtaxer.tp.ui.MainMenuRegisteredActivity;
import dalrotro.xtaxer.tp.ui.OrderInfoLayout;
import dalrotro.xtaxer.tp.ui.ProgressDialogActivity;
import dalrotro.xtaxer.ui.DialogYesNoActivity;
import dalrotro.xtaxer.ui.EndOfTripReceiptActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.OrderInfoActivity;
import dalrotro.xtaxer.ui.OrderTaxiByCall;
import dalrotro.xtaxer.ui.RideSharingOrdersActivity;
import dalrotro.xtaxer.ui.ReceiptActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.ui.pager.CompanyFragmentAdapter;
import dalrotro.xtaxer.ui.pager.CompanyPopupLayout;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * The main map screen. It joins the app together: it starts the connection and the tracking timer, receives the
 * messages of ConnectionService, CommandHandler and CommandParser, shows the cars, the pickup address and the company
 * pager, and opens the menu and the order screen.
 */
public class DranoDorActivity extends FragmentActivity implements OnMapReadyCallback {
    private final String TAG = DranoDorActivity.class.getSimpleName();

    /**
     * Action that companiesRefreshReceiver listens for while this screen lives; such a broadcast
     * reloads the pager and the company popup.
     */
    public static final String ACTION_REFRESH_COMPANIES = "com.taxipocket.lv.ACTION_REFRESH_COMPANIES";

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by them, and finishActivity(CODE_PROGRESS) closes the car search dialog from carAssigned or
     * orderEnded.
     */
    private static final int CODE_MENU = 1;
    private static final int CODE_ORDER = 2;
    private static final int CODE_PERMISSION_LOCATION = 3;
    private static final int CODE_PROGRESS = 4;
    private static final int CODE_CALL_COMPANY = 5;
    /**
     * OrderInfoLayout asks its cancel confirmation with this request code; a yes (MSG_YES) cancels the order.
     */
    private static final int CODE_CANCEL = 10;
    /**
     * Zoom level that centerMap uses each time it moves the camera.
     */
    private static final float MAP_ZOOM = 14;

    /**
     * While the user picks a point on the map for the order screen: 0 none, else the result code that asked for it.
     */
    private int selectMode = 0;

    /**
     * Created with the activity on the main thread and handed to the three network classes in
     * onCreate, so all their events arrive in MainHandler.
     */
    private final Handler handler = new MainHandler();
    /**
     * Null until onMapReady runs; centerMap and carAssigned check it, so a location fix or a car
     * assignment before the map is ready does not touch the camera or add an overlay.
     */
    private GoogleMap gmap;
    /**
     * Created in onMapReady, so it stays null before that, and both refreshCompanies and the car
     * list update check it.
     */
    private AllCarsOverlay allCarsOverlay;
    /**
     * Non-null only while a car is assigned: carAssigned creates it once, and orderEnded or an
     * EC_NO_CAR answer disables it and sets it back to null.
     */
    private CarTrackingOverlay carTrackingOverlay;
    private OrderInfoLayout orderInfo;
    private TextView txtOrderState;
    private MapView mapView;
    private CompanyFragmentAdapter companyAdapter;
    private CompanyPopupLayout companyPopup;
    private TextView txtState;
    private TextView txtAddress;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the very first fix centers the map, and not while a point is being picked, so
            // later fixes never pull the camera away from where the user is looking.
            boolean first = CurrentLocation.getCurrentLocation() == null;
            CurrentLocation.setCurrentLocation(location);
            if (first && selectMode == 0) {
                centerMap(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Reloads the pager and shows the default company in the popup whenever
     * ACTION_REFRESH_COMPANIES is broadcast.
     */
    private final BroadcastReceiver companiesRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "companies refresh broadcast");
            refreshCompanies();
            companyPopup.refresh(CompanyManager.getDefaultCompany());
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the stored language before anything is inflated, so every
        // string of this screen comes in that language.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.setLogLevel(Config.WRITE_LOG ? 4 : 0);
        // Must come before setContentView; Android throws if the window feature is requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dranodor_main);
        sendGoogleAnalyticsEvent(GA_Events.MAIN_APP_START);

        txtState = findViewById(R.id.txt_connection_state);
        txtAddress = findViewById(R.id.txt_address);
        companyPopup = findViewById(R.id.company_popup);
        orderInfo = findViewById(R.id.order_info);
        txtOrderState = findViewById(R.id.txt_order_state);
        companyAdapter = new CompanyFragmentAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.pager)).setAdapter(companyAdapter);
        mapView = findViewById(R.id.map);
        // The map arrives later in onMapReady; everything that draws on it waits for gmap to be
        // set.
        mapView.getMapAsync(this);

        // From here on, the service, the command handler and the parser post their events to this
        // screen; onDestroy removes all three again.
        ConnectionService.setHandler(handler);
        CommandHandler.setHandler(handler);
        CommandParser.setHandler(handler);
        registerReceiver(companiesRefreshReceiver, new IntentFilter(ACTION_REFRESH_COMPANIES));

        CurrentLocation.context = getApplicationContext();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location updates start now if the permission is already held, otherwise only after the
        // user grants it in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CODE_PERMISSION_LOCATION);
        }

        // Started only after the handlers are set, so the first connection state messages already
        // have a receiver.
        startService(new Intent(this, ConnectionService.class));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Teardown mirrors onCreate: timer, connection and service first, then the handlers set to
        // null, location updates and the receiver; an unregistered receiver or listener would keep
        // this destroyed activity alive.
        TrackingTimer.stopTimer();
        ConnectionService.disconnectFromServer();
        stopService(new Intent(this, ConnectionService.class));
        ConnectionService.removeHandler();
        CommandHandler.setHandler(null);
        CommandParser.setHandler(null);
        locationManager.removeUpdates(locationListener);
        unregisterReceiver(companiesRefreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The overlay for all cars needs the map, so it is built here rather than in onCreate.
        gmap = map;
        allCarsOverlay = new AllCarsOverlay(gmap, this);
        Location loc = CurrentLocation.getCurrentLocation();
        if (loc != null) {
            centerMap(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }
        // Taps on the map only count while selectMode is set; at any other time they are ignored.
        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (selectMode != 0) {
                    pointSelected(point);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults can be empty when the permission request is interrupted, hence the length
        // check before reading index 0.
        if (requestCode == CODE_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // Every enabled provider gets updates at most each 5000 ms or 10 m of movement; the first
        // one that has a last known fix seeds CurrentLocation, and the providers after it see it
        // already set and skip their own.
        for (String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && CurrentLocation.getCurrentLocation() == null) {
                    locationListener.onLocationChanged(last);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "no location permission", e);
            }
        }
    }

    private void centerMap(LatLng point) {
        if (gmap != null) {
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, MAP_ZOOM));
        }
    }

    /**
     * The menu's answer comes back under CODE_MENU; RideSharingOrdersActivity.RESULT_CREATE from
     * it starts a ride share order in onActivityResult.
     */
    public void click_btnMenu(View view) {
        Log.d(TAG, "click_btnMenu()");
        sendGoogleAnalyticsEvent(GA_Events.MAIN_MENU_OPEN);
        startActivityForResult(new Intent(this, MainMenuRegisteredActivity.class), CODE_MENU);
    }

    /**
     * Also called with a null view after the company call screen returns. It does nothing until a
     * default company and a current address are both known, for example before the company list or
     * the first address has arrived.
     */
    public void click_btnOrder(View view) {
        Log.d(TAG, "click_btnOrder()");
        sendGoogleAnalyticsEvent(GA_Events.MAIN_SET_PICKUP);
        Company company = CompanyManager.getDefaultCompany();
        if (company == null || XConfiguration.currentAddress == null) {
            return;
        }
        // Cleared first so that no destination, time or id from an earlier order carries over into
        // the new one.
        CurrentOrder.clear();
        CurrentOrder.addressFrom = XConfiguration.currentAddress;
        CurrentOrder.manualLocation = CurrentLocation.getManualLocation();
        CurrentOrder.companyId = company.getId();
        openOrderScreen();
    }

    private void openOrderScreen() {
        startActivityForResult(new Intent(this, OrderConfirmationActivity.class), CODE_ORDER);
    }

    public void click_btnOrderInfo(View view) {
        startActivity(new Intent(this, OrderInfoActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult(%d, %d)", requestCode, resultCode));
        // A ride share order that already has a shared order id is left with a
        // LeaveRideShareOrderRequest, whose answer comes back as TPParser.MSG_RSO_LEAVE; any other
        // order is cancelled through CommandHandler.CANCEL_ORDER. Both run on a background task.
        if (requestCode == CODE_CANCEL && resultCode == DialogYesNoActivity.MSG_YES) {
            sendGoogleAnalyticsEvent(GA_Events.MAIN_CANCEL_ORDER);
            if (CurrentOrder.isRso && CurrentOrder.RsOrderId != 0) {
                LeaveRideShareOrderRequest request = new LeaveRideShareOrderRequest();
                request.OrderSharedId = CurrentOrder.RsOrderId;
                new SendCmdTask().execute(new Gson().toJson(request));
            } else {
                new CancelOrderTask().execute();
            }
        } else if (requestCode == CODE_CALL_COMPANY && resultCode == RESULT_OK && data != null) {
            // The call screen may hand back another company id; without that extra the order's
            // current company id stays the default, and the order screen opens again for it.
            CompanyManager.setDefault(data.getIntExtra(OrderTaxiByCall.EXTRA_CMP_ID, CurrentOrder.companyId));
            click_btnOrder(null);
        } else if (requestCode == CODE_MENU && resultCode == RideSharingOrdersActivity.RESULT_CREATE) {
            // Same start as click_btnOrder but marked isRso, without the manual location, and only
            // when a default company and an address are known.
            Company company = CompanyManager.getDefaultCompany();
            if (company != null && XConfiguration.currentAddress != null) {
                CurrentOrder.clear();
                CurrentOrder.addressFrom = XConfiguration.currentAddress;
                CurrentOrder.companyId = company.getId();
                CurrentOrder.isRso = true;
                openOrderScreen();
            }
        } else if (requestCode == CODE_ORDER && (resultCode == OrderConfirmationActivity.RESULT_SELECT_LOC
                || resultCode == OrderConfirmationActivity.RESULT_SELECT_DEST)) {
            // The order screen asked for a point: selectMode keeps which kind until
            // nearestAddressReceived resets it, and the status line tells the user what to tap.
            selectMode = resultCode;
            txtState.setText(resultCode == OrderConfirmationActivity.RESULT_SELECT_LOC
                    ? R.string.msg_select_pickup_on_map : R.string.msg_select_destination_on_map);
            // The order screen can pass a position to center on; without it the camera stays where
            // it is.
            LatLng center = data != null ? data.getParcelableExtra(OrderConfirmationActivity.EXTRA_COORDS_TO_CENTER) : null;
            if (center != null) {
                centerMap(center);
            }
        }
    }

    /**
     * The point the user tapped while the order screen asked for one: it becomes the pickup (the manual location,
     * tracked in place of the device's) or the destination, and its nearest address is asked for (CMD 13); the
     * answer takes the user back to the order screen.
     */
    private void pointSelected(LatLng point) {
        sendGoogleAnalyticsEvent(GA_Events.MAIN_ADDRESS_CHANGE);
        if (selectMode == OrderConfirmationActivity.RESULT_SELECT_LOC) {
            CurrentLocation.setManualLocation(point);
            CurrentOrder.manualLocation = point;
        } else {
            CurrentOrder.manualDestination = point;
        }
        GetNearestAddressRequest request = new GetNearestAddressRequest();
        request.CompanyId = CurrentOrder.companyId;
        request.POS = new PositionTrck(point.latitude, point.longitude);
        // The request is serialized with Gson on the UI thread and sent on a background task.
        new SendCmdTask().execute(new Gson().toJson(request));
    }

    /**
     * An answer that arrives after point selection has ended (selectMode 0) is dropped. Otherwise
     * it fills the pickup or the destination according to the mode, resets the mode before the
     * order screen reopens, and a null answer leaves the field null and the address text
     * unchanged.
     */
    private void nearestAddressReceived(Addr addr) {
        if (selectMode == 0) {
            return;
        }
        if (selectMode == OrderConfirmationActivity.RESULT_SELECT_LOC) {
            CurrentOrder.addressFrom = addr;
        } else {
            CurrentOrder.addressTo = addr;
        }
        selectMode = 0;
        if (addr != null) {
            txtAddress.setText(addr.toString());
        }
        openOrderScreen();
    }

    /**
     * The order is accepted: program state 4, and the search for a car shown, or for a later order a notice.
     */
    private void orderAccepted() {
        // State 4 means the order is already accepted; the check makes MSG_MKORD_ADDR and an EC_OK
        // MSG_MKORD_STATE for the same order open one dialog. After a car withdraws the state is
        // 5, so acceptance runs again and reopens the search.
        if (XConfiguration.PROGRAM_STATE == 4) {
            return;
        }
        CommandHandler.setProgramState((byte) 4);
        showOrderPanel(true);
        // An empty or missing time means an order for now: a search dialog waits under
        // CODE_PROGRESS until carAssigned or orderEnded closes it. A set time means a later order,
        // which only gets a confirmation.
        if (CurrentOrder.time == null || CurrentOrder.time.equals("")) {
            Intent intent = new Intent(this, ProgressDialogActivity.class);
            intent.putExtra(ProgressDialogActivity.EXTRA_MSG, getString(R.string.msg_looking_for_car));
            startActivityForResult(intent, CODE_PROGRESS);
        } else {
            Intent intent = new Intent(this, SuccessDialogActivity.class);
            intent.putExtra(SuccessDialogActivity.EXTRA_INFO, getString(R.string.msg_later_order_accepted, CurrentOrder.getOrderTime()));
            startActivity(intent);
        }
    }

    /**
     * A car took the order: program state 5, its marker followed on the map, and the notification sound.
     */
    private void carAssigned() {
        finishActivity(CODE_PROGRESS);
        CommandHandler.setProgramState((byte) 5);
        showOrderPanel(true);
        // The overlay is built once per assigned car, so a repeated car message keeps the existing
        // one. Its marker is the bitmap of the company's car marker, or of ic_car when no company
        // has the order's id.
        if (gmap != null && carTrackingOverlay == null) {
            Company company = CompanyManager.getById(CurrentOrder.companyId);
            carTrackingOverlay = new CarTrackingOverlay(gmap, ((BitmapDrawable) (company != null
                    ? company.getCarMarker(this) : getResources().getDrawable(R.drawable.ic_car))).getBitmap());
            carTrackingOverlay.enable();
        }
        AudioPlayer.getInstance(this).playNotification();
    }

    /**
     * The order is over (ended, cancelled, refused or left): no car followed, no order panel, program state 3.
     */
    private void orderEnded() {
        finishActivity(CODE_PROGRESS);
        if (carTrackingOverlay != null) {
            carTrackingOverlay.disable();
            carTrackingOverlay = null;
        }
        // The order is cleared before the panel is hidden and refreshed, and the program state
        // goes back to 3 last.
        CurrentOrder.clear();
        showOrderPanel(false);
        CommandHandler.setProgramState((byte) 3);
    }

    /**
     * The order panel and the company pager take turns: one is visible and the other gone. Hiding
     * the panel also empties the order state line.
     */
    private void showOrderPanel(boolean show) {
        findViewById(R.id.layout_order).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_companies).setVisibility(show ? View.GONE : View.VISIBLE);
        orderInfo.refresh();
        if (!show) {
            txtOrderState.setText("");
        }
    }

    /**
     * Turns the server's order state into the text kept in CurrentOrder.state; e.g. state 3 with
     * timeToWait 7 formats txt_os_coming with 7. State 6 also moves the program to state 6. State
     * 8 shows a toast, ends the order and returns before the text update, because orderEnded has
     * cleared the order. Other states keep the previous text but still refresh the view.
     */
    private void orderStateChanged(int state, int timeToWait) {
        switch (state) {
            case 3:
                CurrentOrder.state = getString(R.string.txt_os_coming, timeToWait);
                break;
            case 4:
                CurrentOrder.state = getString(R.string.txt_os_arrived);
                break;
            case 6:
                CurrentOrder.state = getString(R.string.txt_os_trip);
                CommandHandler.setProgramState((byte) 6);
                break;
            case 7:
                CurrentOrder.state = getString(R.string.txt_order_status_finished);
                break;
            case 8:
                Toast.makeText(this, R.string.txt_order_status_cancelled, Toast.LENGTH_LONG).show();
                orderEnded();
                return;
            default:
                break;
        }
        txtOrderState.setText(CurrentOrder.state);
        orderInfo.refresh();
    }

    /**
     * Rebuilds the pager from CompanyManager's current list and clears all car markers, once the
     * map exists.
     */
    private void refreshCompanies() {
        companyAdapter.clear();
        for (Company cmp : CompanyManager.getCompanies()) {
            companyAdapter.addCompany(cmp);
        }
        companyAdapter.refresh();
        if (allCarsOverlay != null) {
            allCarsOverlay.clearAll();
        }
    }

    /**
     * Any state other than connecting, connected or error reads as a lost connection.
     */
    private void showState(int state) {
        switch (state) {
            case ConnectionService.STATE_CONNECTING:
                txtState.setText(R.string.txt_state_connecting);
                break;
            case ConnectionService.STATE_CONNECTED:
                txtState.setText(R.string.txt_state_connected);
                break;
            case ConnectionService.STATE_ERROR:
                txtState.setText(R.string.txt_state_error);
                break;
            default:
                txtState.setText(R.string.txt_state_lost);
                break;
        }
    }

    private void showErrorDialog(String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Every event of this screen goes under GA_Events.ACTION_MAIN with this screen's name.
     */
    private void sendGoogleAnalyticsEvent(String action) {
        Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
        Tracker tracker = ((DranoDorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(DranoDorActivity.class.getSimpleName());
        Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(GA_Events.ACTION_MAIN)
                .setAction(action)
                .build();
        tracker.send(params);
    }

    /**
     * Created on the main thread, so its messages, posted from the socket and timer threads, run on the UI thread.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ConnectionService.MSG_STATE_CHANGE:
                    showState(msg.arg1);
                    break;

                case ConnectionService.MSG_NOTIFICATION:
                    txtState.setText(R.string.txt_state_lost);
                    break;

                // Both a successful login and a new company list reload the pager. The program
                // state is raised to 3 only from below, so an order in progress (state 4 and up)
                // keeps its state, and the tracking timer is started.
                case CommandParser.MSG_AUTH_SUCCESS:
                case CommandParser.MSG_COMPANY_LIST:
                    refreshCompanies();
                    if (XConfiguration.PROGRAM_STATE < 3) {
                        CommandHandler.setProgramState((byte) 3);
                    }
                    TrackingTimer.startTimer();
                    break;

                // msg.obj carries a String that the registration screen receives under the key
                // "dtmf".
                case CommandParser.MSG_REGISTRATION_REQUIRED: {
                    Bundle bundle = new Bundle();
                    bundle.putString("dtmf", (String) msg.obj);
                    Intent regIntent = new Intent(DranoDorActivity.this, RegistrationActivity.class);
                    regIntent.putExtras(bundle);
                    startActivity(regIntent);
                    break;
                }

                case CommandParser.MSG_REGISTRATION_ERROR:
                    showErrorDialog(getString(R.string.msg_err_reg_error));
                    break;

                case CommandParser.MSG_REGISTRATION_ERROR_CODE:
                    showErrorDialog(((AuthResponse) msg.obj).getFailStatus(DranoDorActivity.this));
                    break;

                // Ignored while the user is picking a point, so the server's address does not
                // overwrite the one being chosen; a null object empties the text.
                case CommandParser.MSG_UPDATE_ADDRESS:
                    if (selectMode == 0) {
                        txtAddress.setText(msg.obj != null ? msg.obj.toString() : "");
                    }
                    break;

                // msg.obj is a Trck array: the map redraws every car once it is ready, and each
                // company's page gets its nearest car's time in minutes, formatted with txt_min_x.
                case CommandParser.MSG_UPDATE_ALL_CARS_COMPANIES: {
                    Trck[] tracks = (Trck[]) msg.obj;
                    if (allCarsOverlay != null) {
                        allCarsOverlay.updateAllCars(tracks);
                    }
                    for (Trck trck : tracks) {
                        companyAdapter.updateTimeInfo(trck.ID, trck.getMinTime(), getString(R.string.txt_min_x));
                    }
                    break;
                }

                case CommandParser.MSG_REFRESH_MAP:
                    mapView.invalidate();
                    break;

                case CommandParser.MSG_RSO_AVAILABLE:
                    // msg.obj is a Boolean that shows or hides the img_rso view.
                    findViewById(R.id.img_rso).setVisibility((Boolean) msg.obj ? View.VISIBLE : View.GONE);
                    break;

                case CommandParser.MSG_NEAREST_ADDRESS:
                    nearestAddressReceived((Addr) msg.obj);
                    break;

                case CommandParser.MSG_UPDATE_PROGRAM_STATE:
                    // The order button is enabled only in program state 3, so no second order can
                    // start while one runs.
                    findViewById(R.id.btn_order).setEnabled(msg.arg1 == 3);
                    break;

                case CommandParser.MSG_MKORD_ADDR:
                    orderAccepted();
                    break;

                case CommandParser.MSG_MKORD_CARNUM:
                    carAssigned();
                    break;

                case CommandParser.MSG_MKORD_STATE:
                    // arg1 is the result code. EC_OK accepts the order, EC_NO_CAR goes back to
                    // searching, EC_COMPANY_UNAVAILABLE ends the order and offers to call the
                    // company whose id is in arg2, and any other code ends the order with a
                    // refusal dialog.
                    if (msg.arg1 == MakeOrderResponse.EC_OK) {
                        orderAccepted();
                    } else if (msg.arg1 == MakeOrderResponse.EC_NO_CAR) {
                        // The car withdrew: the order is searching for a car again.
                        if (carTrackingOverlay != null) {
                            carTrackingOverlay.disable();
                            carTrackingOverlay = null;
                        }
                        orderAccepted();
                    } else if (msg.arg1 == MakeOrderResponse.EC_COMPANY_UNAVAILABLE) {
                        orderEnded();
                        Intent call = new Intent(DranoDorActivity.this, OrderTaxiByCall.class);
                        call.putExtra(OrderTaxiByCall.EXTRA_CMP_ID, msg.arg2);
                        // The call screen's answer comes back under CODE_CALL_COMPANY and can
                        // start a new order with the chosen company.
                        startActivityForResult(call, CODE_CALL_COMPANY);
                    } else {
                        orderEnded();
                        showErrorDialog(getString(R.string.msg_order_refused));
                    }
                    break;

                case CommandParser.MSG_UPDATE_ORDER_STATE:
                    orderStateChanged(msg.arg1, msg.arg2);
                    break;

                case CommandParser.MSG_UPDATE_CAR_TRACKING: {
                    CarTrackingResponse car = (CarTrackingResponse) msg.obj;
                    // Only the first position of the answer moves the followed car; without an
                    // overlay or positions the update is dropped.
                    if (carTrackingOverlay != null && car.POS != null && car.POS.length > 0) {
                        carTrackingOverlay.updateLocation(car.POS[0].LAT, car.POS[0].LON);
                    }
                    break;
                }

                case CommandParser.MSG_NEED_PAYMENT_EVENT: {
                    Intent intent = new Intent(DranoDorActivity.this, ReceiptActivity.class);
                    intent.putExtra(ReceiptActivity.EXTRA_RECEIPT, (NeedPaymentEvent) msg.obj);
                    startActivity(intent);
                    break;
                }

                case CommandParser.MSG_END_OF_TRIP_EVENT: {
                    // The trip receipt opens first, then the order is reset behind it.
                    Intent intent = new Intent(DranoDorActivity.this, EndOfTripReceiptActivity.class);
                    intent.putExtra(EndOfTripReceiptActivity.EXTRA_RECEIPT, (EndOfTripEvent) msg.obj);
                    startActivity(intent);
                    orderEnded();
                    break;
                }

                case TPParser.MSG_RSO_MAKE: {
                    MakeRideShareOrderResponse response = (MakeRideShareOrderResponse) msg.obj;
                    Toast.makeText(DranoDorActivity.this, response.getStatus(DranoDorActivity.this), Toast.LENGTH_LONG).show();
                    break;
                }

                case TPParser.MSG_RSO_LEAVE: {
                    LeaveRideShareOrderResponse response = (LeaveRideShareOrderResponse) msg.obj;
                    Toast.makeText(DranoDorActivity.this, response.getStatus(DranoDorActivity.this), Toast.LENGTH_LONG).show();
                    // Only a successful leave ends the order; a failed one keeps the order and
                    // just shows the status.
                    if (response.isSuccess()) {
                        orderEnded();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Static, so a running task holds no reference to the activity.
     */
    private static class CancelOrderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            CommandHandler.CANCEL_ORDER();
            return null;
        }
    }

    /**
     * Sends one JSON command built on the UI thread; only the first string passed to execute is
     * used.
     */
    private static class SendCmdTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... cmd) {
            CommandHandler.sendCmd(cmd[0]);
            return null;
        }
    }
}
