/*
 * Robolectric tests that build the app's screens through their real lifecycle and check what each
 * one shows, sends back or leaves behind. setUp puts shared static state in place before every
 * test: one selected default company with id 1, the current order's company, a manual location,
 * and payment and licence URLs that point at the loopback address. tearDown clears that state and
 * resets the default locale, since two tests switch it. Each test builds activities with
 * Robolectric and then inspects them through shadows, views or reflection.
 */
package dalrotro.xtaxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.navigation.CurrentLocation;
import com.dranodor.core.network.commands.EndOfTripEvent;
import com.dranodor.core.network.commands.NeedPaymentEvent;
import com.dranodor.core.network.structures.Addr;
import com.dranodor.core.network.structures.HistoryOrderData;
import com.dranodor.core.network.structures.RSOrderSimple;
import com.dranodor.core.network.structures.Tariff;
import com.dranodor.core.payment.AlfaBankConfig;
import com.dranodor.core.payment.LpbConfig;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.network.TPParser;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.CurrentOrder;
import com.dranodor.core.utils.Log;
import com.dranodor.log.JLogger;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import dalrotro.xtaxer.bank.alfabank.AlfaBankPaymentActivity;
import dalrotro.xtaxer.lpb.ui.PaymentActivity;
import dalrotro.xtaxer.lpb.ui.TokenRegistrationActivity;
import dalrotro.xtaxer.tp.ui.LanguageSelectionActivity;
import dalrotro.xtaxer.tp.ui.LicenceActivity;
import dalrotro.xtaxer.tp.ui.MainMenuRegisteredActivity;
import dalrotro.xtaxer.tp.ui.RepeatOrderActivity;
import dalrotro.xtaxer.ui.OrderTaxiByCall;
import dalrotro.xtaxer.ui.PaymentSelectionActivity;
import dalrotro.xtaxer.ui.TimePicker2Activity;
import dalrotro.xtaxer.utils.LocaleManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application, used for package lookups and broadcast checks; one test casts
     * it to DranoDorApplication to read its tracker.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Id 1 matches the company-id extras and CurrentOrder.companyId below, so screens that
        // look a company up by id find this one.
        Company company = new Company(1, "Test Taxi");
        company.setSelected(true);
        company.setDefault(true);
        company.hasRso = true;
        company.telephones = new ArrayList<>(Arrays.asList("+37100000001"));
        company.tariffs = new ArrayList<>(Arrays.asList(new Tariff()));
        // Payment types 1 and 2 are both allowed here; the receipt test narrows this list to type
        // 2 alone.
        company.allowedPayments = new ArrayList<>(Arrays.asList(1, 2));
        CompanyManager.addCompany(company);
        CurrentOrder.companyId = 1;
        CurrentLocation.setManualLocation(new LatLng(56.95, 24.11));
        LpbConfig lpb = new LpbConfig();
        lpb.UrlPayment = lpb.UrlToken = "http://127.0.0.1/lpb";
        TPProfile.BankPaymentConfig = lpb;
        TPProfile.AlfaBankConfig = new AlfaBankConfig();
        TPProfile.AlfaBankConfig.UrlPayment = "http://127.0.0.1/alfa";
        XConfiguration.LICENSE_URL = "http://127.0.0.1/licence.html";
    }

    @After
    public void tearDown() {
        // Company and order state is static, so it is cleared here or the next test would see this
        // test's company and order.
        CompanyManager.clear();
        CurrentOrder.clear();
        // Two tests set an Arabic default locale; resetting it keeps number and date formatting in
        // later tests in US form.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void everyScreenInTheManifestOpensItsLayout() throws Exception {
        // One bundle of extras is shared by all screens, so every key any screen reads must be
        // present in it.
        Addr addr = new Addr();
        addr.ASTR = "Brivibas";
        NeedPaymentEvent payment = new NeedPaymentEvent();
        payment.Currency = "EUR";
        EndOfTripEvent endOfTrip = new EndOfTripEvent();
        endOfTrip.SharedOrderId = 7;
        RSOrderSimple rso = new RSOrderSimple();
        rso.CompanyId = 1;
        rso.OrderTime = "2030-01-01T10:00:00";
        rso.TotalSeatCount = 4;
        HistoryOrderData history = new HistoryOrderData();
        history.Company = "Test Taxi";
        // the extras every screen's onCreate reads; each screen takes its own keys
        Bundle extras = new Bundle();
        extras.putInt("$compid", 1);
        extras.putLong("$companyId", 1);
        extras.putLong("$brandid", 1);
        extras.putSerializable("$address", addr);
        extras.putSerializable("$rsorder", rso);
        extras.putSerializable("$full_order", history);
        extras.putInt("$paymenttype", 1);
        extras.putDouble("$summ", 12.5);
        extras.putString("$currency", "EUR");
        extras.putString("$info", "info");

        // The screens come from the installed package's activity list, so each screen added to the
        // manifest is checked here.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // These two screens are left out of the loop.
            if (info.name.endsWith(".WelcomeScreen") || info.name.endsWith(".DranoDorActivity")) {
                continue;
            }
            // Only the receipt screen gets an EndOfTripEvent under this key; every other screen
            // gets the NeedPaymentEvent. The key is rewritten on each pass because the bundle is
            // reused.
            extras.putSerializable("$receipt", info.name.endsWith(".EndOfTripReceiptActivity") ? endOfTrip : payment);
            Intent intent = new Intent().setClassName(app, info.name).putExtras(extras);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.name);
            // setup() runs create, start and resume, so any crash in those steps fails the test
            // here.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The class name is the failure message, so a failing run names the screen whose
            // content view stayed empty.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }

    @Test
    public void pickedLanguageShowsOnTheNextScreenAndAfterARestart() {
        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        ListView list = languages.findViewById(R.id.list_languages);
        // Every row whose item equals the wanted label is clicked. If none matches, nothing is
        // clicked and the result assertion below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if ("latviešu".equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // The first recorded tracker hit must carry the action for the language that was picked.
        assertEquals("lang set lv", ((DranoDorApplication) app).getDefaultTracker().getHits().get(0).get("action"));

        MainMenuRegisteredActivity menu = Robolectric.buildActivity(MainMenuRegisteredActivity.class).setup().get();
        assertEquals("Izvēlne", ((TextView) menu.findViewById(R.id.txt_title)).getText().toString());
        // LocaleManager.setLocale must return a context with the same menu title, which shows the
        // choice is stored and not only applied to the screen that is open now.
        assertEquals("Izvēlne", LocaleManager.setLocale(app).getString(R.string.label_menu_title));
    }

    @Test
    public void licenceAgreementLetsRegistrationGoOnOnlyWhenAccepted() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(registration);
        // The first pass accepts and the second declines. getNextStartedActivityForResult takes
        // each started intent off the queue, so the second pass only sees what that pass started.
        for (int button : new int[]{R.id.btn_accept, R.id.btn_decline}) {
            registration.selectRegCode(null);
            ShadowActivity.IntentForResult agreement = shadow.getNextStartedActivityForResult();
            LicenceActivity licence = Robolectric.buildActivity(LicenceActivity.class, agreement.intent).setup().get();
            licence.findViewById(button).performClick();
            // Sends the licence screen's result code back to registration, just as a return from
            // the real licence screen would.
            shadow.receiveResult(agreement.intent, shadowOf(licence).getResultCode(), null);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (button == R.id.btn_accept) {
                // After accepting, registration goes on to the code screen. After declining,
                // nothing new is started, so the queue gives null.
                assertEquals(RegistrationByCodeActivity.class.getName(), next.intent.getComponent().getClassName());
            } else {
                assertNull(next);
            }
        }

        // the menu's About row shows the licence only
        MainMenuRegisteredActivity menu = Robolectric.buildActivity(MainMenuRegisteredActivity.class).setup().get();
        menu.click_btnAbout(null);
        LicenceActivity about = Robolectric.buildActivity(LicenceActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // When opened from the menu, the accept and decline block is hidden and the page loads the
        // URL set in setUp.
        assertEquals(View.GONE, about.findViewById(R.id.layout_agreement).getVisibility());
        assertEquals(XConfiguration.LICENSE_URL, shadowOf((WebView) about.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = OrderJobsTest.PostedWebView.class)
    public void bankPagesGetTheAmountAndDataAsMeantInAnyLocale() throws Exception {
        Locale.setDefault(new Locale("ar")); // native digits and decimal separator
        Intent intent = new Intent().putExtra("$summ", 12.5).putExtra("$currency", "EUR");
        List<Class<? extends Activity>> pages = Arrays.asList(PaymentActivity.class, AlfaBankPaymentActivity.class);
        // 12.5 must reach each bank as 1250, the amount in hundredths written in ASCII digits even
        // under the Arabic locale. The key name differs between the two pages, and the order here
        // matches the pages list.
        String[] amounts = {"\"Amount\":1250", "\"summ\":1250"};
        for (int i = 0; i < pages.size(); i++) {
            Activity bank = Robolectric.buildActivity(pages.get(i), intent).setup().get();
            String body = ((OrderJobsTest.PostedWebView) Shadow.extract(bank.findViewById(R.id.web))).body;
            // the form value decoded as the bank's server does, then its standard Base64
            String value = URLDecoder.decode(body.replaceAll("(?s)^\\w+=([^&]*)&.*", "$1"), "UTF-8");
            String sent = new String(java.util.Base64.getDecoder().decode(value), "UTF-8");
            assertTrue(sent, sent.contains(amounts[i]));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.dranodor.log") // a sandbox of its own: the logger keeps its first folder
    public void addedBankCardStaysOutOfTheLog() throws Exception {
        TokenRegistrationActivity token = Robolectric.buildActivity(TokenRegistrationActivity.class).setup().get();
        // The page's JavaScript bridge is registered under the name "Android"; tokenResult is
        // reached by reflection on that object.
        Object android = shadowOf((WebView) token.findViewById(R.id.web)).getJavascriptInterface("Android");
        String card = "{\"Card\":{\"Token\":\"tok-1\",\"Name\":\"ANNA BERZINA\",\"Number\":\"4111111111111111\"}}";
        // The card JSON is Base64-encoded to form the payload the bridge receives.
        String data = java.util.Base64.getEncoder().encodeToString(card.getBytes("UTF-8"));
        // The log level is raised only for this call. The finally block puts it back to 0 even if
        // tokenResult throws, so other tests keep the lower level.
        Log.setLogLevel(4);
        try {
            ReflectionHelpers.callInstanceMethod(android, "tokenResult", ReflectionHelpers.ClassParameter.from(String.class, data));
        } finally {
            Log.setLogLevel(0);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
        // The log file is read from the logger's folder under external storage, using the file
        // name JLogger reports as current.
        File file = new File(Environment.getExternalStorageDirectory(), "clicktaxix/log/" + JLogger.getCurrentLogFile());
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Neither the encoded payload nor any of the token, name or card number may appear in the
        // log text.
        for (String secret : new String[]{data, "tok-1", "ANNA BERZINA", "4111111111111111"}) {
            assertFalse(log, log.contains(secret));
        }
    }

    @Test
    public void repeatOrderScreenGetsNoRepliesOnceDestroyed() {
        HistoryOrderData order = new HistoryOrderData();
        order.Company = "Test Taxi";
        Intent intent = new Intent().putExtra(RepeatOrderActivity.EXTRA_FULL_ORDER, order);
        // Runs the full lifecycle down to destroy, after which TPParser's static handler must be
        // null so no reply reaches the finished screen.
        Robolectric.buildActivity(RepeatOrderActivity.class, intent).setup().pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(TPParser.class, "tpHandler"));
    }

    @Test
    public void callScreenWithoutItsCompanyOrAPermissionAnswerStillGoesOn() {
        // Company 99 is not registered in setUp, so the screen must cope with an id it cannot
        // find.
        Intent intent = new Intent(app, OrderTaxiByCall.class).putExtra(OrderTaxiByCall.EXTRA_CMP_ID, 99);
        OrderTaxiByCall call = Robolectric.buildActivity(OrderTaxiByCall.class, intent).setup().get();
        // an interrupted permission request answers with empty arrays
        call.onRequestPermissionsResult(10000, new String[0], new int[0]);
        // Even with empty permission arrays, the screen still shows its dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-click guard
        // Continuing finishes the screen with RESULT_OK.
        call.click_continue(null);
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        assertTrue(call.isFinishing());
    }

    @Test
    public void bankCardReceiptOfACompanyWithoutBankCardsOffersTheOtherWays() {
        CompanyManager.getById(1).allowedPayments = new ArrayList<>(Arrays.asList(2)); // AlfaBank only
        NeedPaymentEvent receipt = new NeedPaymentEvent();
        // Payment type 2 on the receipt, while setUp's list is narrowed to type 2, so both the
        // cash button and the other bank-card button must stay visible.
        receipt.PaymentType = 2;
        receipt.Currency = "EUR";
        Intent intent = new Intent(app, PaymentSelectionActivity.class).putExtra(PaymentSelectionActivity.EXTRA_RECEIPT, receipt);
        Activity selection = Robolectric.buildActivity(PaymentSelectionActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, selection.findViewById(R.id.btn_cash).getVisibility());
        assertEquals(View.VISIBLE, selection.findViewById(R.id.btn_alfabank_cards).getVisibility());
    }

    @Test
    public void laterTimeComesBackInAsciiDigitsWhateverTheDeviceLanguage() {
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a device language with digits of its own
        TimePicker2Activity picker = Robolectric.buildActivity(TimePicker2Activity.class).setup().get();
        // Two hours ahead of now; the same Calendar feeds the dialogs and builds the expected
        // string, so both use the same minute.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        picker.click_btnSelectTime(null);
        // The date dialog is shown only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        picker.click_btnDone(null);
        // The expected value is formatted with Locale.US in "yyyy-MM-dd HH:mm" form, so the extra
        // must use ASCII digits even though the default is Arabic.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(later.getTime()),
                shadowOf(picker).getResultIntent().getStringExtra(TimePicker2Activity.EXTRA_DATETIME));
    }

    @Test
    public void orderScreenCompanyPagesKeepTheirCompanyWhenMadeAgain() {
        // recreate() destroys and rebuilds the activity, so the pager pages checked below are the
        // rebuilt ones.
        OrderConfirmationActivity order = Robolectric.buildActivity(OrderConfirmationActivity.class).setup().recreate().get();
        ViewGroup pager = order.findViewById(R.id.pager);
        View page = pager.getChildAt(0);
        // The first page shows the company name from setUp in upper case.
        assertEquals("TEST TAXI", ((TextView) page.findViewById(R.id.txt_name)).getText().toString());
        page.findViewById(R.id.layout_comp_container).performClick();
        // Tapping the page's company block sends the refresh-companies broadcast as the first
        // broadcast of the test.
        assertEquals("com.taxipocket.lv.ACTION_REFRESH_COMPANIES", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
