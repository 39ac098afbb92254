/*
 * Shows a bank payment page in a WebView and reports its outcome as the activity result. onCreate
 * reads the token, currency, order ids and amount from the intent extras, configures the WebView
 * with a JavaScript bridge named Android, then POSTs the order to the configured payment URL. The
 * page answers by calling error or paymentResult on that bridge with Base64-encoded JSON. Each
 * handler sets RESULT_OK or RESULT_CANCELED and schedules finish on the shared handler, 3 s after
 * success and 5 s after any failure.
 */
package dalrotro.xtaxer.lpb.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dranodor.core.lpb.structures.CardType;
import com.dranodor.core.lpb.structures.DataType;
import com.dranodor.core.lpb.structures.LpbError;
import com.dranodor.core.lpb.structures.OrderType;
import com.dranodor.core.lpb.structures.PaymentType;
import com.dranodor.core.payment.LpbConfig;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Date;
import java.util.Locale;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class PaymentActivity extends Activity
{
    public final String TAG = PaymentActivity.class.getSimpleName();

    /**
     * Intent extra keys a caller uses to pass the payment inputs; EXTRA_SUMM carries a double in
     * whole currency units, and the others are strings or longs as read in onCreate.
     */
    public static final String EXTRA_CURRENCY = "$currency";
    public static final String EXTRA_TOKEN = "$token";
    public static final String EXTRA_HIST_ORDER_ID = "$historderid";
    public static final String EXTRA_SHARED_ORDER_ID = "$sharedorderid";
    public static final String EXTRA_SUMM = "$summ";

    private WebView web;
    private String token;
    private String currency;
    private long historyOrderId;
    private long sharedOrderId;
    private int summ;
    /**
     * Created with the activity on the main thread, so it is bound to the main looper; the bridge
     * callbacks, which WebView runs off the UI thread, post finish through it.
     */
    private final Handler handler = new Handler();

    private final String URL_PAYMENT;

    {
        // Resolved for each instance from the current profile; if BankPaymentConfig is not an
        // LpbConfig, the cast throws and the activity cannot be constructed.
        URL_PAYMENT = ((LpbConfig) TPProfile.BankPaymentConfig).UrlPayment;
    }

    private static final long TIMEOUT_SUCC = 3000;
    private static final long TIMEOUT_ERR = 5000;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager before anything else uses it, so the
        // activity's resources come from the context that LocaleManager returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lpb_payment);

        Bundle extras = getIntent().getExtras();

        // Without extras, token and currency stay null and summ stays 0, yet startPayment still
        // posts the order.
        if(extras != null)
        {
            token = extras.getString(EXTRA_TOKEN, "");
            currency = extras.getString(EXTRA_CURRENCY, "");
            historyOrderId = extras.getLong(EXTRA_HIST_ORDER_ID, 0);
            sharedOrderId = extras.getLong(EXTRA_SHARED_ORDER_ID, 0);

            double fare = extras.getDouble(EXTRA_SUMM, 0);
            // Converts the amount to integer minor units: with two decimals in the US locale, 12.5
            // becomes "12.50", and dropping the separator gives 1250.
            summ = Integer.parseInt(String.format(Locale.US, "%.2f", fare).replace(",", "").replace(".", ""));
        }

        web = findViewById(R.id.web);
        configureWebView();

        // Runs only after configureWebView, so the bridge is already attached when the payment
        // page loads.
        startPayment();
    }

    private void configureWebView()
    {
        // Wipes the cache, history, form data and remembered SSL decisions, so nothing from an
        // earlier session carries into this payment.
        web.clearCache(true);
        web.clearHistory();
        web.clearFormData();
        web.clearSslPreferences();

        WebSettings webSettings = web.getSettings();

        webSettings.setJavaScriptEnabled(true);

        web.setWebChromeClient(new WebChromeClient());
        // Both overrides keep every navigation inside this WebView: the request-based one lets
        // WebView load the page itself, and the older string-based one loads it explicitly and
        // reports it handled.
        web.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });

        // Exposes WebViewInterface to page script as window.Android; its annotated methods are the
        // only way the page reports back.
        web.addJavascriptInterface(new WebViewInterface(), "Android");
    }

    private void startPayment()
    {
        Log.d(TAG, String.format("starting payment for %s %s", summ, currency));

        DataType data = new DataType();
        PaymentType payment = new PaymentType();
        payment.setMode(3);

        OrderType order = new OrderType();

        // Uses the current epoch milliseconds as the order id, so each start gets a time-based id.
        order.setID(Long.toString(new Date().getTime()));
        order.setDescription("Test transaction");
        order.setAmount(summ);
        order.setCurrency(currency);

        CardType card = new CardType();
        card.setToken(token);

        data.setAutoDeposit(true);
        data.setPayment(payment);
        data.setOrder(order);
        data.setCard(card);

        Gson gson = new Gson();
        String strData = gson.toJson(data);
        // NO_WRAP keeps the Base64 text on one line, and Uri.encode then escapes its '+', '/' and
        // '=' so they survive form decoding on the server.
        String strEncoded = Base64.encodeToString(strData.getBytes(), Base64.NO_WRAP);
        strEncoded = "DATA_TYPE=" + Uri.encode(strEncoded);

        strEncoded += "&HIST_ORD_ID=" + historyOrderId;
        strEncoded += "&LANG=" + LocaleManager.getLocale(getResources()).getLanguage();
        strEncoded += "&SHARED_ORDER_ID=" + sharedOrderId;
        strEncoded += "&SESSION_ID=" + XConfiguration.sessId;

        // Sends the fields as a form-url-encoded POST body in this order: DATA_TYPE, HIST_ORD_ID,
        // LANG, SHARED_ORDER_ID, SESSION_ID.
        web.postUrl(URL_PAYMENT, strEncoded.getBytes());
    }

    /**
     * Shared by both bridge callbacks and posted with a delay, so the toast or the final page
     * stays visible before the activity closes.
     */
    private Runnable finishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            finish();
        }
    };

    /**
     * Methods called from page script on a WebView background thread; each receives Base64 text
     * whose decoded form is JSON.
     */
    private class WebViewInterface
    {
        @JavascriptInterface
        public void error(String error)
        {
            Log.e(TAG, "web interface error = " + error);
            // Base64.DEFAULT decoding also accepts input wrapped with line breaks.
            String decodedError = new String(Base64.decode(error.getBytes(), Base64.DEFAULT));
            Log.e(TAG, "web interface error decoded = " + decodedError);

            Gson gson = new Gson();
            LpbError err = gson.fromJson(decodedError, LpbError.class);
            Log.e(TAG, "error = " + err.toString());

            Toast.makeText(PaymentActivity.this, err.toString(), Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            // The result is RESULT_CANCELED, and the activity closes after TIMEOUT_ERR, 5 s.
            handler.postDelayed(finishRunnable, TIMEOUT_ERR);
        }

        @JavascriptInterface
        public void paymentResult(String data)
        {
            Log.d(TAG, "web result = " + data);
            String decodedData = new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
            Log.d(TAG, "web result decoded = " + decodedData);

            try
            {
                Gson gson = new Gson();
                // Parsing only checks that the reply is well-formed JSON for DataType; the result
                // is set without a data intent.
                DataType dataType = gson.fromJson(decodedData, DataType.class);
                setResult(RESULT_OK);
                handler.postDelayed(finishRunnable, TIMEOUT_SUCC);
            }
            catch(JsonSyntaxException e)
            {
                Log.e(TAG, "cannor parse token reg response");
                setResult(Activity.RESULT_CANCELED);
                // An unparsable reply is treated like a page error: cancelled, then closed after 5
                // s.
                handler.postDelayed(finishRunnable, TIMEOUT_ERR);
            }
        }
    }
}
