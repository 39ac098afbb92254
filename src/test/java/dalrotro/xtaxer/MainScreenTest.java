/*
 * Runs the whole app through AppHarness against a local DispatchServer: the launcher, the main
 * screen, the connection service, and the screens they open. It then checks what is visible and
 * what static state is left behind. Answers come from the socket thread through the main looper,
 * so most checks poll with waitFor rather than asserting at once. The helpers at the end find
 * pager pages by company name, fetch the GoogleMap, and read its markers. tearDown stops the
 * harness so no connection or server outlives a test.
 */
package dalrotro.xtaxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.navigation.CurrentLocation;
import com.dranodor.core.network.ConnectionService;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.dranodor.log.JLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.tp.ui.MainMenuRegisteredActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dispatch.DispatchServer;

/** The main screen's jobs, run from the launcher against the dispatch stand-in (issue 5, item 6). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A device id for which the menu hides the profile row and shows the registration row.
     */
    private static final String UNREGISTERED = "350000000000009";
    private AppHarness harness;

    @After
    public void tearDown() {
        if (harness != null) {
            harness.stop();
        }
    }

    private DranoDorActivity launch(String imei) throws Exception {
        // assertMenuRows launches twice in one test, so any earlier harness is stopped first.
        tearDown();
        harness = new AppHarness().device(imei);
        return harness.launch();
    }

    private String text(Activity activity) {
        return AppHarness.visibleText(activity);
    }

    // ---- start

    @Test
    public void launcherOpensMainScreen() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        // The launcher finishes itself once it has started the main screen.
        assertTrue(harness.welcome.isFinishing());
        harness.waitFor(() -> text(main).contains(main.getString(R.string.txt_state_connected)));
    }

    @Test
    public void startWithoutImeiShowsItsErrorAndStays() throws Exception {
        harness = new AppHarness().device(AppHarness.REGISTERED);
        // The IMEI that device() set is taken away again, before the launcher starts.
        shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(null);
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        harness.waitFor(() -> text(welcome).contains(welcome.getString(R.string.msg_err_no_imei)));
        // The launcher shows the error and starts no other screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    // ---- connect and sign in

    @Test
    public void signInPutsCompaniesOnPager() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        // Each name is matched with its trailing newline, so it must be a whole line of visible
        // text.
        harness.waitFor(() -> text(main).contains("RIGA TAXI\n") && text(main).contains("BALTIC CAB\n")
                && text(main).contains("NIGHT CAB\n"));
        assertEquals(3, XConfiguration.PROGRAM_STATE);
        assertTrue(XConfiguration.sessId != 0);
    }

    @Test
    public void blockedDeviceShowsFailStatus() throws Exception {
        DranoDorActivity main = launch(AppHarness.BLOCKED);
        // open waits until the main screen starts the error screen, then builds that screen.
        Activity error = harness.open(main, ErrorDialogActivity.class);
        assertTrue(text(error).contains(error.getString(R.string.aec_err_01)));
    }

    @Test
    public void deviceToRegisterOpensRegistrationWithDtmf() throws Exception {
        DranoDorActivity main = launch(AppHarness.MUST_REGISTER);
        Intent registration = harness.waitForActivity(main, RegistrationActivity.class);
        assertFalse(TextUtils.isEmpty(registration.getStringExtra("dtmf")));
    }

    @Test
    public void lostConnectionIsShownAndSignsInAgain() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        harness.waitFor(() -> XConfiguration.sessId != 0);
        // The old session id is kept so the new sign-in can be told apart from it.
        int session = XConfiguration.sessId;
        harness.server.stop();
        harness.waitFor(() -> text(main).contains(main.getString(R.string.txt_state_lost)));
        // the dispatch server comes back (on another port: the old one may still be closing)
        DispatchServer again = DispatchServer.start(0);
        // The new port goes into the property so the next reconnect can reach the new server.
        System.setProperty("dispatch.port", String.valueOf(again.getPort()));
        try {
            harness.waitFor(() -> XConfiguration.sessId != 0 && XConfiguration.sessId != session
                    && text(main).contains(main.getString(R.string.txt_state_connected)));
        } finally {
            // the app stops before its server, so no reconnect is left behind
            harness.stop();
            // Set to null so tearDown does not stop the harness a second time.
            harness = null;
            again.stop();
        }
    }

    // ---- cars and the pickup address

    @Test
    public void carsAddressAndArrivalTimesShown() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        // the stand-in's five free cars within reach; the address nearest the device; a time on each page with cars
        harness.waitFor(() -> markers(main).size() == 5);
        // (?s) lets .* run across lines. The text must show the address line first, then the first
        // two company names each followed by a "N min" line, then the third name.
        harness.waitFor(() -> text(main).matches(
                "(?s).*Kaļķu iela 1\n.*RIGA TAXI\n\\d+ min\nBALTIC CAB\n\\d+ min\nNIGHT CAB\n.*"));
    }

    // ---- company choice

    @Test
    public void companyTapMakesItDefaultAndSecondTapShowsTariff() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        harness.waitFor(() -> page(main, "BALTIC CAB") != null);
        // The first tap makes this company the default (id 20) and shows its selection marker, but
        // leaves the tariff popup hidden.
        page(main, "BALTIC CAB").findViewById(R.id.layout_comp_container).performClick();
        harness.waitFor(() -> page(main, "BALTIC CAB") != null
                && page(main, "BALTIC CAB").findViewById(R.id.selecion_marker).getVisibility() == View.VISIBLE);
        assertEquals(20, CompanyManager.getDefaultCompany().getId());
        View popup = main.findViewById(R.id.company_popup);
        assertEquals(View.GONE, popup.getVisibility());

        // A second tap on the company that is already the default opens its tariff popup.
        page(main, "BALTIC CAB").findViewById(R.id.layout_comp_container).performClick();
        harness.waitFor(() -> popup.getVisibility() == View.VISIBLE);
        assertTrue(text(main).contains(main.getString(R.string.txt_fare_boarding, 2.00) + "\n"));
        assertTrue(text(main).contains("Comfort for less\n"));
    }

    // ---- point set on the map

    @Test
    public void pickupSetOnMapReturnsToOrderWithNearestAddress() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        // Ordering needs the button to be enabled and a current address to be known.
        harness.waitFor(() -> main.findViewById(R.id.btn_order).isEnabled() && XConfiguration.currentAddress != null);
        main.findViewById(R.id.btn_order).performClick();
        Activity order = harness.open(main, OrderConfirmationActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-click guard
        order.findViewById(R.id.layout_from).performClick();
        // Tapping the "from" field closes the order screen with RESULT_SELECT_LOC. Handing that
        // result to the main screen makes it wait for a point on the map.
        assertEquals(OrderConfirmationActivity.RESULT_SELECT_LOC, shadowOf(order).getResultCode());
        shadowOf(main).receiveResult(order.getIntent(), shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());

        LatLng raina = new LatLng(56.9520, 24.1160); // the stand-in's "Raiņa bulvāris 19"
        // The map's projection turns the coordinates into a screen point, and an ACTION_UP there
        // counts as the tap.
        Point p = map(main).getProjection().toScreenLocation(raina);
        main.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));

        Intent back = harness.waitForActivity(main, OrderConfirmationActivity.class);
        // The tap sets the nearest address as the pickup, and the manual location in both
        // CurrentLocation and CurrentOrder, to within 0.0005 degrees.
        assertTrue(CurrentOrder.addressFrom.toString().contains("Raiņa bulvāris 19"));
        assertEquals(raina.latitude, CurrentLocation.getManualLocation().latitude, 0.0005);
        assertEquals(raina.longitude, CurrentOrder.manualLocation.longitude, 0.0005);
        // The intent the main screen started to return to the order screen is used to build it
        // again.
        Activity again = Robolectric.buildActivity(OrderConfirmationActivity.class, back).setup().get();
        assertTrue(text(again).contains("Raiņa bulvāris 19"));
    }

    // ---- menu

    @Test
    public void menuRowsFollowRegistration() throws Exception {
        assertMenuRows(AppHarness.REGISTERED, View.VISIBLE, View.GONE);
        assertMenuRows(UNREGISTERED, View.GONE, View.VISIBLE);
    }

    private void assertMenuRows(String imei, int profile, int registration) throws Exception {
        // The menu is opened only after a profile answer has replaced this -1, so its rows reflect
        // the registration state.
        TPProfile.ErrorCode = -1; // no profile answer yet
        DranoDorActivity main = launch(imei);
        harness.waitFor(() -> TPProfile.ErrorCode != -1);
        main.findViewById(R.id.btn_menu).performClick();
        Activity menu = harness.open(main, MainMenuRegisteredActivity.class);
        assertEquals(profile, menu.findViewById(R.id.layout_profile).getVisibility());
        assertEquals(registration, menu.findViewById(R.id.layout_registration).getVisibility());
    }

    // ---- log file

    @Test
    public void logFileWrittenWhenLoggingOn() throws Exception {
        // Level 4 turns logging on. The finally block sets it back to 0 even if the write fails.
        Log.setLogLevel(4);
        try {
            Log.d("MainScreenTest", "logging is on");
        } finally {
            Log.setLogLevel(0);
        }
        // The file name is a timestamp in the form digits-digits-digits_digits-digits with .jlog
        // at the end.
        assertTrue(JLogger.getCurrentLogFile().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.jlog"));
        File file = new File(Environment.getExternalStorageDirectory(), "clicktaxix/log/" + JLogger.getCurrentLogFile());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("logging is on"));
    }

    // ---- usage events

    @Test
    public void mainScreenRecordsUsageEvents() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        main.findViewById(R.id.btn_menu).performClick();
        List<Map<String, String>> hits = ((DranoDorApplication) main.getApplication()).getDefaultTracker().getHits();
        for (String action : new String[] {GA_Events.MAIN_APP_START, GA_Events.MAIN_MENU_OPEN}) {
            // Each hit is compared as a whole map of screen, category and action.
            assertTrue(action, hits.contains(Map.of("screen", "DranoDorActivity", "category", GA_Events.ACTION_MAIN,
                    "action", action)));
        }
    }

    // ---- what the screen shows

    /** The pager page showing the company of that name. */
    private static View page(DranoDorActivity main, String name) {
        // Returns null when no page shows that name, for example before the pager has built its
        // pages.
        ViewGroup pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView txtName = pager.getChildAt(i).findViewById(R.id.txt_name);
            if (name.contentEquals(txtName.getText())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static GoogleMap map(DranoDorActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The markers on the map stand-in, which shows them but has no getter for them. */
    private static List<?> markers(DranoDorActivity main) {
        try {
            // Reads GoogleMap's "markers" field by reflection. A missing field becomes an
            // AssertionError.
            Field markers = GoogleMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return (List<?>) markers.get(map(main));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void interruptedPermissionRequestShowsTheDialog() throws Exception {
        harness = new AppHarness().device(AppHarness.REGISTERED);
        // With phone-state permission denied, the launcher has to ask for it.
        shadowOf(harness.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Empty permission and result arrays model a request that was cut short; the launcher must
        // still show its dialog.
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backDuringTheSplashOpensNoMainScreen() throws Exception {
        harness = new AppHarness().device(AppHarness.REGISTERED);
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        welcome.onBackPressed(); // while it loads, before the splash delay is over
        // Waiting for the splash thread to end makes sure any screen it would have started has
        // already been started.
        Thread splash = ReflectionHelpers.getField(welcome, "welcomeThread");
        harness.waitFor(() -> splash.getState() == Thread.State.TERMINATED);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void companyPagesKeepTheirCompanyWhenTheScreenIsMadeAgain() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        harness.waitFor(() -> page(main, "BALTIC CAB") != null);
        // a rotation while the phone has no location fix, so no tracking answer replaces the pages that the pager
        // rebuilds from their saved state; the new screen signs in again
        CurrentLocation.setCurrentLocation(null);
        shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        DranoDorActivity again = harness.main.recreate().get();
        // The recreated screen starts the service again, so the new service must be created by
        // hand.
        Robolectric.buildService(ConnectionService.class, shadowOf(harness.app).getNextStartedService()).create();
        harness.waitFor(() -> ((ViewGroup) again.findViewById(R.id.pager)).getChildCount() > 0);
        harness.waitFor(() -> page(again, "BALTIC CAB") != null);
        page(again, "BALTIC CAB").findViewById(R.id.layout_comp_container).performClick();
        // A tap on a page rebuilt from saved state still makes company 20 the default.
        harness.waitFor(() -> CompanyManager.getDefaultCompany().getId() == 20);
    }

    @Test
    public void tariffPopupShowsNoFaresOfTheCompanyBefore() throws Exception {
        DranoDorActivity main = launch(AppHarness.REGISTERED);
        // Two taps on the same company make it the default and then open its tariff popup.
        for (int tap = 0; tap < 2; tap++) {
            harness.waitFor(() -> page(main, "BALTIC CAB") != null);
            page(main, "BALTIC CAB").findViewById(R.id.layout_comp_container).performClick();
        }
        harness.waitFor(() -> text(main).contains(main.getString(R.string.txt_fare_boarding, 2.00)));
        // Company 30 now has no tariff.
        CompanyManager.getById(30).tariffs = null; // a company that gives no tariff
        harness.waitFor(() -> page(main, "NIGHT CAB") != null);
        page(main, "NIGHT CAB").findViewById(R.id.layout_comp_container).performClick();
        harness.waitFor(() -> text(main).contains("All its cars are busy\n"));
        // The popup for company 30 shows the busy text and none of the previous company's boarding
        // fare.
        assertFalse(text(main).contains(main.getString(R.string.txt_fare_boarding, 2.00)));
    }
}
