/*
 * Robolectric tests that drive each job of the registered-user menu, tapping through screens as a
 * user would while AppHarness runs the app against a local dispatch server. `start` launches the
 * app for a device id and waits for its profile answer, `menu` opens the menu from the main
 * screen, and `back` hands a finished screen's result to its caller, since Robolectric does not
 * deliver results on its own. Registration runs through `codeScreen` and then `smsCode`, which
 * reads the texted code from everything printed to standard output. Static `TPProfile` fields
 * carry the profile between the app and the assertions.
 */
package dalrotro.xtaxer;

import static dalrotro.xtaxer.AppHarness.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.MakeOrderRequest;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.PositionTrck;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.preferences.TPProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalrotro.xtaxer.lpb.ui.TokenRegistrationActivity;
import dalrotro.xtaxer.tp.ui.LanguageSelectionActivity;
import dalrotro.xtaxer.tp.ui.LicenceActivity;
import dalrotro.xtaxer.tp.ui.MainMenuRegisteredActivity;
import dalrotro.xtaxer.tp.ui.MyCardsActivity;
import dalrotro.xtaxer.tp.ui.OrderHistoryActivity;
import dalrotro.xtaxer.tp.ui.ProfileDetailsActivity;
import dalrotro.xtaxer.tp.ui.RepeatOrderActivity;
import dalrotro.xtaxer.tp.ui.SetRatingActivity;
import dalrotro.xtaxer.tp.ui.SettingsActivity;
import dalrotro.xtaxer.ui.DialogYesNoActivity;
import dalrotro.xtaxer.ui.ErrorDialogActivity;

/** The menu's jobs (15-20), each from the menu opened on the main screen, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /**
     * `NEW_DEVICE` is the device id passed to `AppHarness.device`. The first test shows the menu's
     * registration layout for it, so it starts unregistered. `NEW_PHONE` is typed as the phone
     * number, and it is also the number the server's SMS line and the `call` command must name.
     */
    private static final String NEW_DEVICE = "350000000000009", NEW_PHONE = "+37120000077";
    /**
     * Holds every byte printed during the test, so `smsCode` can search it. It is never cleared,
     * which is why `smsCode` keeps only the last match.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real `System.out`, saved in `setUp` and put back in `tearDown`.
     */
    private PrintStream stdout;
    private AppHarness h;
    private DranoDorActivity main;

    @Before
    public void setUp() {
        // the stand-in prints the registration SMS; the test reads it as the phone's owner would
        stdout = System.out;
        // Each byte goes both to the saved stream and to `printed`, so output stays visible in the
        // run while the test can also read it. The `true` turns on autoflush for the wrapping
        // `PrintStream`.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                printed.write(b);
            }
        }, true));
    }

    @After
    public void tearDown() {
        // `h` stays null in a test that never calls `start`, such as the gallery test, so the
        // guard is needed there.
        if (h != null) h.stop();
        // Restored after `h.stop()`, so anything printed while the harness shuts down is still
        // captured.
        System.setOut(stdout);
    }

    /** Launches the app on that device and waits for its profile answer (CMD 21). */
    private void start(String imei) throws Exception {
        h = new AppHarness().device(imei);
        TPProfile.ErrorCode = -1;
        // Cleared so any client card counted later comes from this launch's profile answer.
        TPProfile.ClientCards.clear();
        main = h.launch();
        h.waitFor(() -> TPProfile.ErrorCode != -1);
    }

    private MainMenuRegisteredActivity menu() {
        // The menu button is clicked with a null view; `h.open` then takes the activity this click
        // started.
        main.click_btnMenu(null);
        return h.open(main, MainMenuRegisteredActivity.class);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void back(Activity parent, Activity child) {
        // Matches the result to the child's own start intent and passes on the code and intent the
        // child set. Without this the parent's result handler never runs.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private String dialog(Activity from, Class<? extends Activity> cls) {
        // Waits for the dialog screen started from `from` and returns the message it was given in
        // its `$info` extra.
        return h.waitForActivity(from, cls).getStringExtra("$info");
    }

    /**
     * `reg` is a one-slot array, so the caller also gets the registration screen and can later
     * pass its result to the menu. The licence result must reach the registration screen before it
     * opens the code screen.
     */
    private RegistrationByCodeActivity codeScreen(MainMenuRegisteredActivity menu, RegistrationActivity[] reg) {
        menu.click_btnRegistration(null);
        reg[0] = h.open(menu, RegistrationActivity.class);
        reg[0].selectRegCode(null);
        LicenceActivity licence = h.open(reg[0], LicenceActivity.class);
        licence.click_btnAccept(null);
        back(reg[0], licence);
        return h.open(reg[0], RegistrationByCodeActivity.class);
    }

    private String smsCode(RegistrationByCodeActivity code) {
        ((EditText) code.findViewById(R.id.txt_phone_code)).setText(NEW_PHONE);
        // Sends the phone number. The confirm button becomes visible once the request is answered,
        // so the SMS line has been printed by the time the wait ends.
        code.makeRegitration(null);
        h.waitFor(() -> code.findViewById(R.id.btn_register_confirm).getVisibility() == View.VISIBLE);
        // The `+` of the phone number is escaped, so it matches literally instead of acting as a
        // regex quantifier.
        Matcher m = Pattern.compile("SMS to \\" + NEW_PHONE + ": your registration code is (\\d+)").matcher(printed.toString());
        String found = null;
        while (m.find()) found = m.group(1);
        return found;
    }

    /**
     * Opens a fresh menu. A registered profile shows the profile layout and hides the registration
     * one.
     */
    private void assertRegisteredMenu() {
        MainMenuRegisteredActivity menu = menu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_profile).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layout_registration).getVisibility());
    }

    @Test
    public void registerByCallPollsUntilTheServerHasThePhone() throws Exception {
        start(NEW_DEVICE);
        MainMenuRegisteredActivity menu = menu();
        // An unregistered device sees the registration layout in the menu.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_registration).getVisibility());
        menu.click_btnRegistration(null);
        RegistrationActivity reg = h.open(menu, RegistrationActivity.class);
        reg.selectRegCall(null);
        LicenceActivity licence = h.open(reg, LicenceActivity.class);
        licence.click_btnAccept(null);
        back(reg, licence);
        // Accepting the licence makes the registration screen start a phone call.
        Intent call = shadowOf(reg).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        String dialled = call.getData().toString();
        // The DTMF digits follow the first comma of the call URI. For data of the form `tel:N,D`,
        // the substring is `D`, and it must equal the screen's `dtmf` extra.
        assertEquals(reg.getIntent().getStringExtra("dtmf"), dialled.substring(dialled.indexOf(',') + 1));

        // Tells the server that the new phone dialled those digits. The registration screen keeps
        // polling and finishes once the server knows the phone.
        assertEquals("ok", h.server.control("call " + NEW_PHONE + " " + dialled.substring(dialled.indexOf(',') + 1)));
        h.waitFor(reg::isFinishing);
        h.waitFor(() -> TPProfile.ErrorCode == 0 && NEW_PHONE.equals(TPProfile.Phone));
        // Delivering the registration result closes the menu. A menu opened afterwards is rebuilt
        // for the now-registered profile.
        back(menu, reg);
        assertTrue(menu.isFinishing());
        assertRegisteredMenu();
    }

    @Test
    public void registerByCodeSendsThePhoneThenTheTextedCode() throws Exception {
        start(NEW_DEVICE);
        MainMenuRegisteredActivity menu = menu();
        RegistrationActivity[] reg = new RegistrationActivity[1];
        RegistrationByCodeActivity code = codeScreen(menu, reg);
        String sms = smsCode(code);
        ((EditText) code.findViewById(R.id.txt_phone_code)).setText(sms);
        code.makeRegitrationAccept(null);
        h.waitFor(code::isFinishing);
        // Results go back in the order the screens were opened: the code screen to registration,
        // then registration to the menu.
        back(reg[0], code);
        h.waitFor(() -> TPProfile.ErrorCode == 0 && NEW_PHONE.equals(TPProfile.Phone));
        back(menu, reg[0]);
        assertRegisteredMenu();
    }

    @Test
    public void wrongCodeAndFailedProfileSaveShowTheirStatus() throws Exception {
        start(NEW_DEVICE);
        MainMenuRegisteredActivity menu = menu();
        RegistrationByCodeActivity code = codeScreen(menu, new RegistrationActivity[1]);
        String sms = smsCode(code);
        ((EditText) code.findViewById(R.id.txt_phone_code)).setText(sms.equals("0000") ? "1111" : "0000");
        code.makeRegitrationAccept(null);
        // A rejected code shows the `ec_01` message, makes the register button visible again,
        // keeps the screen open and leaves `ErrorCode` at 1.
        assertEquals(code.getString(R.string.reg_confirm_by_code_ec_01), dialog(code, ErrorDialogActivity.class));
        assertEquals(View.VISIBLE, code.findViewById(R.id.btn_register).getVisibility());
        assertFalse(code.isFinishing());
        assertEquals(1, TPProfile.ErrorCode);

        // the profile screen of a phone the server does not know: the save comes back refused
        ProfileDetailsActivity profile = org.robolectric.Robolectric.buildActivity(ProfileDetailsActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.txt_user_name)).setText("Nobody");
        profile.click_btnEdit(null);
        assertTrue(dialog(profile, ErrorDialogActivity.class).startsWith("1 - "));
    }

    @Test
    public void profileEditsAndPhotoAreSavedAndFetchedAgain() throws Exception {
        start(AppHarness.REGISTERED);
        MainMenuRegisteredActivity menu = menu();
        menu.click_btnProfile(null);
        ProfileDetailsActivity profile = h.open(menu, ProfileDetailsActivity.class);
        EditText name = profile.findViewById(R.id.txt_user_name);
        assertEquals("Anna", name.getText().toString());
        assertTrue(visibleText(profile).contains("+37120000010"));
        // The social login button must leave the typed name unchanged.
        profile.click_btnFacebook(null);
        assertEquals("Anna", name.getText().toString());

        // Choosing the take-photo item starts the camera. A 16×16 bitmap returned in the `data`
        // extra then becomes the avatar that is saved.
        profile.onContextItemSelected(new RoboMenuItem(R.id.takePhoto));
        Intent camera = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        name.setText("Anete");
        ((EditText) profile.findViewById(R.id.txt_user_surname)).setText("Ozola");
        ((EditText) profile.findViewById(R.id.txt_edit_email)).setText("anete@example.com");
        profile.click_btnEdit(null);
        // The name changing in `TPProfile` shows the save's answer has arrived, so the other
        // fields can be checked at once.
        h.waitFor(() -> "Anete".equals(TPProfile.Name));
        assertEquals("Ozola", TPProfile.Surname);
        assertEquals("anete@example.com", TPProfile.Email);
        assertFalse(TPProfile.Avatar == null || TPProfile.Avatar.isEmpty());
    }

    @Test
    public void myCardsListsClientCardsAndAddsABankCard() throws Exception {
        start(AppHarness.REGISTERED);
        // Waits for the client cards before opening the screen, so an empty list cannot come from
        // the profile answer being late.
        h.waitFor(() -> !TPProfile.ClientCards.isEmpty());
        MainMenuRegisteredActivity menu = menu();
        menu.click_btnMyCards(null);
        MyCardsActivity cards = h.open(menu, MyCardsActivity.class);
        cards.click_btnClientCards(null);
        ListView client = cards.findViewById(R.id.list_client_cards);
        // This device's profile has three client cards and no bank card.
        assertEquals(3, client.getAdapter().getCount());
        cards.click_btnBankCards(null);
        ListView bank = cards.findViewById(R.id.list_cards);
        assertEquals(0, bank.getAdapter().getCount());

        cards.click_btnAddBankCard(null);
        TokenRegistrationActivity token = h.open(cards, TokenRegistrationActivity.class);
        // The token page talks to the app through the WebView's `Android` JavaScript interface.
        // The test calls its `tokenResult` method by reflection, as the page's script would, with
        // the card JSON Base64-encoded.
        Object android = shadowOf((WebView) token.findViewById(R.id.web)).getJavascriptInterface("Android");
        Method result = android.getClass().getMethod("tokenResult", String.class);
        result.setAccessible(true);
        String card = "{\"Card\":{\"Token\":\"tok-1\",\"Name\":\"ANNA BERZINA\",\"Number\":\"4111111111111111\",\"Expiry\":\"12/29\"},"
                + "\"Order\":{\"ID\":\"reg-1\",\"Amount\":0,\"Currency\":\"EUR\"}}";
        result.invoke(android, Base64.getEncoder().encodeToString(card.getBytes("UTF-8")));
        // `writeToParcel` throws if any extra of the result cannot be parcelled.
        shadowOf(token).getResultIntent().writeToParcel(Parcel.obtain(), 0); // as Android passes a result back
        back(cards, token);
        h.waitFor(() -> bank.getAdapter().getCount() == 1);
        // The card number is shown masked: `4111111111111111` is shown as `************1111`.
        h.waitFor(() -> visibleText(cards).contains("************1111"));
    }

    @Test
    public void historyOpensATripThenRatesAndRepeatsIt() throws Exception {
        start(AppHarness.REGISTERED);
        // The trip is built from `currentAddress`, so it must be known first.
        h.waitFor(() -> XConfiguration.currentAddress != null);
        MakeOrderRequest trip = new MakeOrderRequest();
        trip.ID = 10;
        trip.ADDR = new Addr[]{XConfiguration.currentAddress};
        trip.POS = new PositionTrck[]{new PositionTrck(AppHarness.LAT, AppHarness.LON)};
        // The order goes straight through `CommandHandler.MKORD` rather than the order screen. The
        // assert requires it to return true.
        assertTrue(CommandHandler.MKORD(trip));
        // Retried until the server answers `ok`, because the order may not have reached it yet.
        h.waitFor(() -> "ok".equals(h.server.control("start")));
        // Ends the trip with the price 5.50, which the repeat screen then shows as `5.50 EUR`.
        assertEquals("ok", h.server.control("finish 0 5.50"));

        MainMenuRegisteredActivity menu = menu();
        menu.click_btnOrderHistory(null);
        OrderHistoryActivity history = h.open(menu, OrderHistoryActivity.class);
        ListView list = history.findViewById(R.id.list_orders);
        h.waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        RepeatOrderActivity repeat = h.open(history, RepeatOrderActivity.class);
        assertTrue(visibleText(repeat).contains("5.50 EUR"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the user reads the order before the tap
        repeat.findViewById(R.id.layout_rating).performClick();
        SetRatingActivity rating = h.open(repeat, SetRatingActivity.class);
        ((ListView) rating.findViewById(R.id.list_rates)).performItemClick(null, 1, 1);
        back(repeat, rating);
        ImageView icon = repeat.findViewById(R.id.ic_rating);
        h.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_rate_4);

        // Repeating the order asks yes/no. After yes the screen finishes, and the server lists a
        // car coming.
        repeat.click_btnConfirm(null);
        DialogYesNoActivity yes = h.open(repeat, DialogYesNoActivity.class);
        yes.click_btnYes(null);
        back(repeat, yes);
        h.waitFor(repeat::isFinishing);
        h.waitFor(() -> h.server.orders().contains("car coming"));
    }

    @Test
    @Config(qualifiers = "lv")
    public void pickedLanguageShowsNextAndReachesTheServer() throws Exception {
        start(AppHarness.REGISTERED);
        MainMenuRegisteredActivity menu = menu();
        // With the `lv` qualifier the menu title is in Latvian.
        assertEquals("Izvēlne", ((TextView) menu.findViewById(R.id.txt_title)).getText().toString());
        menu.click_btnSettings(null);
        SettingsActivity settings = h.open(menu, SettingsActivity.class);
        settings.click_btnLanguage(null);
        LanguageSelectionActivity languages = h.open(settings, LanguageSelectionActivity.class);
        ListView list = languages.findViewById(R.id.list_languages);
        // List position 2 is the language that makes the title read `Menu` and sets
        // `TPProfile.Language` to `en`.
        list.performItemClick(null, 2, 2);
        back(settings, languages);
        // A freshly opened menu is needed to see the new language.
        assertEquals("Menu", ((TextView) menu().findViewById(R.id.txt_title)).getText().toString());
        h.waitFor(() -> "en".equals(TPProfile.Language));
    }

    @Test
    public void aboutShowsTheLicenceFromAuthOnly() throws Exception {
        start(AppHarness.REGISTERED);
        MainMenuRegisteredActivity menu = menu();
        menu.click_btnAbout(null);
        LicenceActivity licence = h.open(menu, LicenceActivity.class);
        // Opened from About, the licence screen hides the agreement controls.
        assertEquals(View.GONE, licence.findViewById(R.id.layout_agreement).getVisibility());
        String url = shadowOf((WebView) licence.findViewById(R.id.web)).getLastLoadedUrl();
        // The URL last loaded into the WebView must carry the licence text the server sent.
        assertTrue(url, url.contains("Stand-in licence text of the local dispatch server"));
    }

    @Test
    public void grantedCallPermissionTakesTheRationaleAway() throws Exception {
        start(NEW_DEVICE);
        MainMenuRegisteredActivity menu = menu();
        menu.click_btnRegistration(null);
        RegistrationActivity reg = h.open(menu, RegistrationActivity.class);
        // Denying the permission and turning on the rationale makes the screen show the
        // enable-permission message instead of calling.
        shadowOf(h.app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        reg.selectRegCall(null);
        LicenceActivity licence = h.open(reg, LicenceActivity.class);
        licence.click_btnAccept(null);
        back(reg, licence);
        String enable = reg.getString(R.string.title_enable_permission);
        h.waitFor(() -> visibleText(reg).contains(enable));
        // the user grants it in the system's dialog; the snackbar's button would ask again and call twice
        shadowOf(h.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Answers the screen's last permission request with the same request code, as the system
        // dialog would after a grant.
        reg.onRequestPermissionsResult(shadowOf(reg).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CALL, shadowOf(reg).getNextStartedActivity().getAction());
        // Advances one second so the message's dismissal can run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(visibleText(reg).contains(enable));
        // Closes the registration screen.
        reg.btnCancelClick(null);
    }

    @Test
    public void galleryImageThatCannotBeReadLeavesThePhoto() {
        ProfileDetailsActivity profile = org.robolectric.Robolectric.buildActivity(ProfileDetailsActivity.class).setup().get();
        ImageView photo = profile.findViewById(R.id.img_photo);
        Drawable before = photo.getDrawable();
        // The file is never created, so reading the picked image fails.
        Uri picked = Uri.fromFile(new File(profile.getCacheDir(), "deleted.jpg"));
        profile.onContextItemSelected(new RoboMenuItem(R.id.chooseFromGallery));
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // The same drawable object must remain, so a failed read leaves the photo untouched.
        assertSame(before, photo.getDrawable());
    }
}
