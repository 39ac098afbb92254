/*
 * Robolectric tests that follow an order from the main screen against a local dispatch server,
 * tapping views by id or by their visible text. `start` launches the app for a device id and waits
 * until ordering is possible. `orderScreen`, `destination` and `confirm` build and send an order,
 * while `trip`, `paymentSelection`, `applied` and `bankPage` walk through paying for it. Every
 * screen is fetched with `h.open`, and its result is handed back with `back`. The tests check
 * static state in `XConfiguration`, `CurrentOrder` and `TPProfile`, and drive the server through
 * `h.server` methods such as `tripStarted` and `carWithdrawn`.
 */
package dalrotro.xtaxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.media.AudioPlayer;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.AvailableCompanies;
import com.dranodor.core.utils.CurrentOrder;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import dalrotro.xtaxer.bank.alfabank.AlfaBankPaymentActivity;
import dalrotro.xtaxer.lpb.ui.PaymentActivity;
import dalrotro.xtaxer.tp.ui.MainMenuRegisteredActivity;
import dalrotro.xtaxer.tp.ui.ProgressDialogActivity;
import dalrotro.xtaxer.tp.ui.RatingManager;
import dalrotro.xtaxer.tp.ui.SetRatingActivity;
import dalrotro.xtaxer.ui.AddressAutoCompleteActivity;
import dalrotro.xtaxer.ui.DialogYesNoActivity;
import dalrotro.xtaxer.ui.EndOfTripReceiptActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.JoinRideShareActivity;
import dalrotro.xtaxer.ui.OrderInfoActivity;
import dalrotro.xtaxer.ui.OrderTaxiByCall;
import dalrotro.xtaxer.ui.PaymentInitializationActivity;
import dalrotro.xtaxer.ui.PaymentPreSelectionActivity;
import dalrotro.xtaxer.ui.PaymentSelectionActivity;
import dalrotro.xtaxer.ui.PickClientCard;
import dalrotro.xtaxer.ui.ReceiptActivity;
import dalrotro.xtaxer.ui.RideSharingOrdersActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.ui.TimePicker2Activity;

/** Jobs 6-13: an order's life from the main screen against the dispatch stand-in, tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * `NO_CARDS` is a device whose profile phone is `+37120000030` and which has no client cards.
     * `joinScreen` also uses it as the other client that posts a ride-share. `BANK_CARD` is a
     * device whose profile has bank cards and client cards for company 10.
     */
    private static final String NO_CARDS = "350000000000003", BANK_CARD = "350000000000004";
    private AppHarness h;
    private DranoDorActivity main;

    @After
    public void stop() {
        // `h` is null if a test failed before `start` created it.
        if (h != null) {
            h.stop();
        }
    }

    private void start(String imei) throws Exception {
        h = new AppHarness().device(imei);
        main = h.launch();
        // `orderScreen` taps `btn_order`, and several tests compare against `currentAddress`, so
        // both must be ready.
        h.waitFor(() -> main.findViewById(R.id.btn_order).isEnabled() && XConfiguration.currentAddress != null);
    }

    /** A second later (the screens drop double taps), taps the view with that id or the one showing that text. */
    private static void tap(Activity a, int res) {
        // Advances the clock one second before every tap, so screens that drop a second tap in
        // quick succession accept this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // `res` is either an id resource or a string resource. An id is looked up directly; for a
        // string, the first shown `TextView` with that text is used, for example the button
        // labelled `btn_confirm`.
        View v = "id".equals(a.getResources().getResourceTypeName(res)) ? a.findViewById(res)
                : find(a.getWindow().getDecorView(), a.getString(res));
        // The failure message is the resource name, so a missing or disabled view is named in the
        // report.
        assertTrue(a.getResources().getResourceName(res), v != null && v.isEnabled());
        // Labels often sit inside a clickable layout, so the click goes to the nearest clickable
        // ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first match. Only shown views count, so a
     * hidden view with the same text is skipped.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tapItem(Activity a, int list, int position) {
        ListView l = a.findViewById(list);
        // Waits until the adapter holds the position, since lists fill in after a server answer.
        h.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > position);
        // The row view is built from the adapter, so a click listener that reads the view gets a
        // real row.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, 0);
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    private static void back(Activity caller, Activity callee) {
        ShadowActivity s = shadowOf(callee);
        // Asserting the callee is finishing stops a screen that has not finished from delivering
        // an unset result.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The yes/no dialog the screen opened, answered yes. */
    private DialogYesNoActivity yes(Activity from) {
        // Returns the dialog so callers can read the question it showed, as `makeRideShare` does.
        DialogYesNoActivity dialog = h.open(from, DialogYesNoActivity.class);
        tap(dialog, R.string.btn_yes);
        back(from, dialog);
        return dialog;
    }

    private String error(Activity from) {
        // Waits for the error dialog started from `from` and returns its message.
        return h.waitForActivity(from, ErrorDialogActivity.class).getStringExtra(ErrorDialogActivity.EXTRA_INFO);
    }

    /** Main screen -> order screen, swiped to the company's page. */
    private OrderConfirmationActivity orderScreen(int company) {
        tap(main, R.id.btn_order);
        OrderConfirmationActivity order = h.open(main, OrderConfirmationActivity.class);
        ViewPager pager = order.findViewById(R.id.pager);
        // Moves the pager to the page the adapter gives for that company.
        pager.setCurrentItem(((dalrotro.xtaxer.ui.pager.CompanyFragmentPriceAdapter) pager.getAdapter())
                .getPositionByCompany(CompanyManager.getById(company)));
        return order;
    }

    /** The destination typed into the address search (CMD 17) and picked. */
    private void destination(OrderConfirmationActivity order, String typed) {
        tap(order, R.id.ic_edit_to);
        AddressAutoCompleteActivity search = h.open(order, AddressAutoCompleteActivity.class);
        AutoCompleteTextView field = search.findViewById(R.id.autoCompleteTextView1);
        field.setText(typed);
        // Advances 600 ms after typing, then waits until suggestions arrive in the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        h.waitFor(() -> field.getAdapter().getCount() > 0);
        // Picks the first suggestion by calling the field's item listener directly.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // On a device the first finish() carries the picked address; the shadow keeps the later cancel code.
        shadowOf(order).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    /** Confirmed in the order screen: the yes/no dialog answered yes, the order (MKO/MKPO/CMD 53) sent. */
    private DialogYesNoActivity confirm(OrderConfirmationActivity order) {
        tap(order, R.string.btn_confirm);
        DialogYesNoActivity dialog = yes(order);
        // The order screen finishes once the order is sent.
        h.waitFor(order::isFinishing);
        return dialog;
    }

    /** An order now with the company, followed until its car is assigned. */
    private void orderNow(int company) {
        confirm(orderScreen(company));
        // State 5 is the point this helper treats as the car being assigned.
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 5);
    }

    /** A ride-share for two made in the order screen; it gets a car at once (it leaves within RSO_DELAY). */
    private void makeRideShare() {
        // A ride-share needs a client card for the company; without one the order screen shows
        // `msg_rso_no_cards`.
        h.waitFor(() -> TPProfile.hasClientCardsForCompany(10));
        OrderConfirmationActivity order = orderScreen(10);
        tap(order, R.id.sw_rideshare);
        tap(order, R.id.ic_add_rso_slot);
        // After adding a slot the screen reads `2/3`.
        assertEquals("2/3", text(order, R.id.txt_slots));
        destination(order, "lidosta");
        // The confirmation question is built from `msg_rso_order_confirm` with 2 and 15.
        assertEquals(main.getString(R.string.msg_rso_order_confirm, 2, 15), text(confirm(order), R.id.txt_info));
        h.waitFor(() -> CurrentOrder.isRso && XConfiguration.PROGRAM_STATE == 5);
        // The server's acceptance shows the `ec_common_ok` toast.
        assertEquals(main.getString(R.string.ec_common_ok), ShadowToast.getTextOfLatestToast());
    }

    /** The tracked car's marker on the main screen's map. */
    private Marker carMarker() {
        // Reads the main screen's private overlay and its marker by reflection. The result is null
        // until tracking has started.
        Object overlay = ReflectionHelpers.getField(main, "carTrackingOverlay");
        return overlay == null ? null : ReflectionHelpers.getField(overlay, "carMarker");
    }

    private String orderState() {
        return text(main, R.id.txt_order_state);
    }

    @Test
    public void orderNow() throws Exception {
        start(AppHarness.REGISTERED);
        OrderConfirmationActivity order = orderScreen(10);
        // The pick-up row starts as the current address.
        assertEquals(XConfiguration.currentAddress.toOrderDetailsString(), text(order, R.id.txt_address_from));
        destination(order, "brivibas 32");
        assertTrue(text(order, R.id.txt_address_to).contains("Brīvības iela 32"));
        h.waitFor(() -> text(order, R.id.txt_est_price).endsWith("EUR"));
        ((EditText) order.findViewById(R.id.txt_notes)).setText("Door 2");
        // Choosing cash on the pre-selection screen shows it as the order's payment method once
        // the result is delivered.
        tap(order, R.string.label_pay);
        PaymentPreSelectionActivity pay = h.open(order, PaymentPreSelectionActivity.class);
        tap(pay, R.string.label_payment_cash);
        back(order, pay);
        assertEquals(order.getString(R.string.label_payment_cash), text(order, R.id.txt_payment_method));

        confirm(order);
        assertEquals(main.getString(R.string.msg_looking_for_car),
                h.waitForActivity(main, ProgressDialogActivity.class).getStringExtra(ProgressDialogActivity.EXTRA_MSG));
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 5);
        // The note typed before confirming is kept in `CurrentOrder`.
        assertEquals("Door 2", CurrentOrder.notes);
        // The server's order list names both addresses, which shows they were sent.
        assertTrue(h.server.orders(), h.server.orders().contains("from Kaļķu iela 1, Rīga to Brīvības iela 32, Rīga"));
        h.waitFor(() -> carMarker() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_order).getVisibility());
    }

    @Test
    public void orderForLaterTime() throws Exception {
        start(AppHarness.REGISTERED);
        OrderConfirmationActivity order = orderScreen(10);
        tap(order, R.string.txt_now);
        TimePicker2Activity picker = h.open(order, TimePicker2Activity.class);
        // `later` is two hours from now, and `tooLate` is four days after that.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        Calendar tooLate = (Calendar) later.clone();
        tooLate.add(Calendar.DAY_OF_MONTH, 4);
        // Four days ahead is past the 72 hours; today at this minute has passed (snapped to the nearest time).
        Calendar[] days = {tooLate, Calendar.getInstance(), later};
        int[] errors = {R.string.msg_wrong_upper_limit_selected, R.string.msg_wrong_time_selected};
        // The first pass, four days ahead, must show the upper-limit error, and the second, today,
        // the wrong-time error. The third date is accepted, and the time picker opens next.
        for (int i = 0; i < days.length; i++) {
            tap(picker, R.string.label_later);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(days[i].get(Calendar.YEAR), days[i].get(Calendar.MONTH), days[i].get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (i < errors.length) {
                assertEquals(picker.getString(errors[i]), error(picker));
            }
        }
        // After an accepted date the latest dialog is the time picker.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(picker, R.string.btn_done);
        back(order, picker);
        // The same text is expected in the time field and in the acceptance message.
        String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(later.getTime());
        assertEquals(dt, text(order, R.id.txt_time_chooser));

        confirm(order);
        assertEquals(main.getString(R.string.msg_later_order_accepted, dt),
                h.waitForActivity(main, SuccessDialogActivity.class).getStringExtra(SuccessDialogActivity.EXTRA_INFO));
        // A later order leaves the app in state 4 rather than 5.
        assertEquals(4, XConfiguration.PROGRAM_STATE);
        assertTrue(h.server.orders(), h.server.orders().contains("waiting company 10"));
    }

    @Test
    public void rideShareMakeListJoinLeave() throws Exception {
        start(AppHarness.REGISTERED);
        JoinRideShareActivity join = joinScreen();
        assertTrue(AppHarness.visibleText(join), AppHarness.visibleText(join).contains("Lidosta Rīga"));
        tap(join, R.id.ic_add_rso_slot);
        // Joining adds this client's seats to the ride-share's count, and the screen shows `(2)
        // 3/4` after one slot is added.
        assertEquals("(2) 3/4", text(join, R.id.txt_slots));
        tap(join, R.string.btn_join);
        yes(join);
        h.waitFor(join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        // The ride-share's car already comes for its first client.
        h.waitFor(() -> CurrentOrder.isRso && XConfiguration.PROGRAM_STATE == 5);

        // Leaving returns the app to state 3. Afterwards the server's orders no longer mention
        // this device, and a new ride-share can be made.
        tap(main, R.string.btn_leave_rso);
        yes(main);
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 3 && !CurrentOrder.isRso);
        assertFalse(h.server.orders(), h.server.orders().contains(AppHarness.REGISTERED));
        makeRideShare();
    }

    @Test
    public void followTheOrder() throws Exception {
        start(AppHarness.REGISTERED);
        orderNow(10);
        // An assigned car starts the audio player, read from its private static field.
        assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(AudioPlayer.class, "mediaPlayer")).isPlaying());
        // The state line gives the car's arrival time in whole minutes.
        assertTrue(orderState(), orderState().matches("Your car comes in \\d+ min"));
        // The first GTC answer puts the car on the map, the next one (10 s later) moves it.
        h.waitFor(() -> carMarker() != null);
        h.waitFor(() -> carMarker().getTag() != null);
        LatLng before = carMarker().getPosition();
        // Ten seconds on, a second tracking answer must have moved the marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotEquals(before, carMarker().getPosition());
        // The server received the client's position.
        assertTrue(h.server.orders(), h.server.orders().contains("client at 56.94960,24.10520"));
        // The car withdraws (MOEC 2): the order looks for a car again and the next one takes it.
        Object tracking = ReflectionHelpers.getField(main, "carTrackingOverlay");
        // `carWithdrawn(0)` returns true when the server withdrew the car from the first order.
        assertTrue(h.server.carWithdrawn(0));
        h.waitFor(() -> "102".equals(CurrentOrder.car) && ReflectionHelpers.getField(main, "carTrackingOverlay") != tracking);

        tap(main, R.string.btn_order_info);
        String info = AppHarness.visibleText(h.open(main, OrderInfoActivity.class));
        assertTrue(info, info.contains("RIGA TAXI") && info.contains("Car: 102"));
        // Arrival and trip start each change the state line; once the trip runs the state is 6 and
        // cancelling is disabled.
        assertTrue(h.server.carArrived(0));
        h.waitFor(() -> orderState().equals(main.getString(R.string.txt_os_arrived)));
        assertTrue(h.server.tripStarted(0));
        h.waitFor(() -> orderState().equals(main.getString(R.string.txt_os_trip)));
        assertEquals(6, XConfiguration.PROGRAM_STATE);
        assertFalse(main.findViewById(R.id.btn_cancel_order).isEnabled());
    }

    @Test
    public void cancelTheOrder() throws Exception {
        start(AppHarness.REGISTERED);
        orderNow(10);
        tap(main, R.string.btn_cancel_order);
        yes(main);
        // After a confirmed cancel, the app is back in state 3, the order layout is hidden and the
        // server holds no orders.
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 3);
        assertEquals(main.getString(R.string.txt_order_status_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.layout_order).getVisibility());
        assertEquals("no orders", h.server.orders());
    }

    @Test
    public void noFreeCarsCallTheCompany() throws Exception {
        start(AppHarness.REGISTERED);
        // Company 30 has no free cars, so confirming opens the call screen instead of searching
        // for a car.
        confirm(orderScreen(30));
        OrderTaxiByCall call = h.open(main, OrderTaxiByCall.class);
        String shown = AppHarness.visibleText(call);
        assertTrue(shown, shown.contains("Night Cab has no free cars") && shown.contains("+37120003030") && shown.contains("+37120003031"));
        tap(call, R.string.btn_continue);
        back(main, call);
        // Continuing reopens the order screen with the same company and pick-up address.
        OrderConfirmationActivity order = h.open(main, OrderConfirmationActivity.class);
        assertEquals(30, CurrentOrder.companyId);
        assertEquals(XConfiguration.currentAddress.toOrderDetailsString(), text(order, R.id.txt_address_from));
    }

    /** A trip of the company that has ended with that price: its receipt (CMD 26) opened from the main screen. */
    private ReceiptActivity trip(int company, double price) {
        orderNow(company);
        assertTrue(h.server.tripStarted(0));
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 6);
        // Ends the first order's trip with that price, after which the main screen opens the
        // receipt.
        assertTrue(h.server.tripFinished(0, price));
        ReceiptActivity receipt = h.open(main, ReceiptActivity.class);
        // For price 10, this expects `10.00 EUR` in a locale that uses a decimal point.
        assertEquals(String.format(Locale.getDefault(), "%.2f EUR", price), text(receipt, R.id.txt_fare));
        return receipt;
    }

    private PaymentSelectionActivity paymentSelection(ReceiptActivity receipt) {
        tap(receipt, R.string.btn_pay);
        return h.open(receipt, PaymentSelectionActivity.class);
    }

    /** The payment type announced to the server (CMD 27) and applied. */
    private void applied(PaymentSelectionActivity selection) {
        // Waits for the screen that sends the payment type to finish, then hands its result back.
        PaymentInitializationActivity init = h.open(selection, PaymentInitializationActivity.class);
        h.waitFor(init::isFinishing);
        back(selection, init);
    }

    /** The bank's page got the payment POST and answers (paid, or an error) through the page's "Android" interface. */
    private void bankPage(PaymentSelectionActivity selection, Activity bank, String path, String data, String answer) {
        PostedWebView posted = Shadow.extract(bank.findViewById(R.id.web));
        // The bank page must be posted to the local server's port with that path.
        assertEquals("http://127.0.0.1:" + h.server.getPort() + path, posted.url);
        // Keeps the value of the first `name=value` pair in the POST body, URL-decodes it and
        // Base64-decodes it. For example, `d=e30%3D&x=1` gives `e30=`, which decodes to `{}`.
        String sent = new String(Base64.decode(android.net.Uri.decode(posted.body.replaceAll("(?s)^\\w+=([^&]*)&.*", "$1")), Base64.DEFAULT));
        assertTrue(sent, sent.contains(data));
        // Calls the interface method named by `answer` (`error` or `paymentResult`) with Base64 of
        // `{}`, as the page's script would.
        ReflectionHelpers.callInstanceMethod(posted.getJavascriptInterface("Android"), answer,
                ReflectionHelpers.ClassParameter.from(String.class, Base64.encodeToString("{}".getBytes(), Base64.DEFAULT)));
        // Advances five seconds so the bank screen can finish before its result is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        back(selection, bank);
    }

    private String paidBy() {
        // Opens the end-of-trip receipt from the main screen and reads how the trip was paid.
        return text(h.open(main, EndOfTripReceiptActivity.class), R.id.txt_payment_method);
    }

    /** Robolectric's WebView loads nothing; this one keeps the POST that the bank's page gets. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        String url, body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            body = new String(postData);
        }
    }

    @Test
    @Config(shadows = PostedWebView.class)
    public void payForTheRide() throws Exception {
        start(BANK_CARD);
        // All three payment routes need both kinds of card.
        h.waitFor(() -> TPProfile.hasBankCards() && TPProfile.hasClientCardsForCompany(10));
        // The AlfaBank page leaves it unpaid: the server hears "none" (type 0), and the ride is paid in cash.
        PaymentSelectionActivity selection = paymentSelection(trip(20, 10));
        tap(selection, R.string.label_payment_alfabank);
        applied(selection);
        // The amount is sent in cents: a price of 10 is posted as `"summ":1000`, and below a price
        // of 9 becomes `"Amount":900`.
        bankPage(selection, h.open(selection, AlfaBankPaymentActivity.class), "/alfabank/pay", "\"summ\":1000,\"historyOrderId\":1", "error");
        applied(selection);
        tap(selection, R.string.label_payment_cash);
        applied(selection);
        assertEquals(main.getString(R.string.txt_payed_by_cash), paidBy());

        selection = paymentSelection(trip(10, 8));
        tap(selection, R.string.label_client_cards);
        // The first client card pays, and `applied` waits for the type to be sent.
        tapItem(selection, R.id.list_client_cards, 0);
        applied(selection);
        assertEquals(main.getString(R.string.txt_payed_by_client_card), paidBy());

        // The only bank card pays at once on its bank's page, which answers paid.
        selection = paymentSelection(trip(10, 9));
        tap(selection, R.string.label_payment_bank);
        // With a single bank card no list is shown; the bank page opens at once.
        bankPage(selection, h.open(selection, PaymentActivity.class), "/lpb/pay", "\"Amount\":900", "paymentResult");
        // A paid answer closes the selection screen with `RESULT_OK`.
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
    }

    @Test
    public void tripReceiptAndRating() throws Exception {
        start(AppHarness.REGISTERED);
        makeRideShare();
        assertTrue(h.server.tripStarted(0));
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 6);
        // The ride-share trip ends with price 0, and the end-of-trip receipt opens instead of the
        // payment receipt.
        assertTrue(h.server.tripFinished(0, 0));
        EndOfTripReceiptActivity receipt = h.open(main, EndOfTripReceiptActivity.class);
        assertTrue(AppHarness.visibleText(receipt).contains("Lidosta Rīga 10/1, Mārupe"));
        // The app returns to state 3 while the receipt is still open.
        h.waitFor(() -> XConfiguration.PROGRAM_STATE == 3);
        tap(receipt, R.id.layout_rating);
        SetRatingActivity rating = h.open(receipt, SetRatingActivity.class);
        // Rate position 1 must give the icon `RatingManager` returns for rating 4.
        tapItem(rating, R.id.list_rates, 1);
        back(receipt, rating);
        ImageView icon = receipt.findViewById(R.id.ic_rating);
        h.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == RatingManager.getRatingIconId(4));
    }

    @Test
    public void orderScreenValidationErrors() throws Exception {
        start(NO_CARDS);
        h.waitFor(() -> "+37120000030".equals(TPProfile.Phone) && TPProfile.ClientCards.isEmpty());
        OrderConfirmationActivity order = orderScreen(10);
        // The flag is reset in `finally`, so a failed assert does not leave the client blocked for
        // the checks that follow.
        TPProfile.Blocked = true;
        try {
            tap(order, R.string.btn_confirm);
            assertEquals(main.getString(R.string.msg_err_client_blocked), error(order));
        } finally {
            TPProfile.Blocked = false;
        }
        // Once the server reports company 10 unavailable, confirming names the company as down.
        h.server.companyAvailable(10, false);
        h.waitFor(() -> !AvailableCompanies.isAvailable(10));
        tap(order, R.string.btn_confirm);
        assertEquals(main.getString(R.string.msg_err_server_down, "Riga Taxi"), error(order));
        h.server.companyAvailable(10, true);
        h.waitFor(() -> AvailableCompanies.isAvailable(10));

        // With ride-share on, a missing destination is refused first. With a destination, this
        // device's lack of client cards is refused next.
        tap(order, R.id.sw_rideshare);
        tap(order, R.string.btn_confirm);
        assertEquals(main.getString(R.string.msg_rso_no_destination), error(order));
        destination(order, "lidosta");
        tap(order, R.string.btn_confirm);
        assertEquals(main.getString(R.string.msg_rso_no_cards), error(order));
    }

    @Test
    public void destinationRowCentresTheMapOnThePickedDestination() throws Exception {
        start(AppHarness.REGISTERED);
        OrderConfirmationActivity order = orderScreen(10);
        destination(order, "brivibas 32");
        // Tapping the destination row closes the order screen with `RESULT_SELECT_DEST` and the
        // destination's coordinates, so the map can centre there.
        tap(order, R.id.layout_to);
        assertEquals(OrderConfirmationActivity.RESULT_SELECT_DEST, shadowOf(order).getResultCode());
        LatLng centre = shadowOf(order).getResultIntent().getParcelableExtra(OrderConfirmationActivity.EXTRA_COORDS_TO_CENTER);
        assertEquals(new LatLng(CurrentOrder.addressTo.LAT, CurrentOrder.addressTo.LON), centre);
    }

    @Test
    public void rideShareJoinTakesAPickedClientCardAndDropsARefusedOne() throws Exception {
        start(AppHarness.REGISTERED);
        h.waitFor(() -> TPProfile.hasClientCardsForCompany(10));
        pickValidThenRefusedCard(joinScreen());
    }

    /** Another client's ride-share, opened from the menu's list to join it. */
    private JoinRideShareActivity joinScreen() {
        // The server receives, as if from the `NO_CARDS` device, a one-seat ride-share order (CMD
        // 53) for company 10. This client then finds it in the menu's ride-share list.
        h.server.client(NO_CARDS, "{CMD:53,SeatCount:1,Order:{CompanyId:10,"
                + "ADDR_FROM:{ACTY:'Rīga',ASTR:'Raiņa bulvāris',AHM:'19',LAT:56.952,LON:24.116},"
                + "ADDR_TO:{ACTY:'Mārupe',ASTR:'Lidosta Rīga',AHM:'10/1',LAT:56.9236,LON:23.9711}}}");
        tap(main, R.id.btn_menu);
        MainMenuRegisteredActivity menu = h.open(main, MainMenuRegisteredActivity.class);
        tap(menu, R.string.label_rso_list);
        RideSharingOrdersActivity list = h.open(menu, RideSharingOrdersActivity.class);
        tapItem(list, R.id.list_orders, 0);
        return h.open(list, JoinRideShareActivity.class);
    }

    /** Picks the valid client card, then the expired one that the server turns down: no card stays chosen. */
    private void pickValidThenRefusedCard(Activity screen) {
        // Card 0 is picked and shown by its number, then card 1, which the server refuses.
        for (int card = 0; card < 2; card++) {
            tap(screen, R.string.label_client_cards);
            PickClientCard pick = h.open(screen, PickClientCard.class);
            tapItem(pick, R.id.list_client_cards, card);
            back(screen, pick);
            if (card == 0) {
                h.waitFor(() -> text(screen, R.id.txt_payment_method).equals("6010000000000017"));
            }
        }
        // Waits for the refusal's error dialog, after which the payment row is back to its
        // unchosen label.
        error(screen);
        assertEquals(screen.getString(R.string.label_pay), text(screen, R.id.txt_payment_method));
    }

    @Test
    public void orderScreenDropsARefusedClientCard() throws Exception {
        start(AppHarness.REGISTERED);
        h.waitFor(() -> TPProfile.hasClientCardsForCompany(10));
        pickValidThenRefusedCard(orderScreen(10));
    }
}
