/*
 * Runs one card payment in a WebView: it reads the amount, currency and order ids from the
 * launching Intent, then POSTs them as a Base64-encoded JSON request to the payment page URL. The
 * page reports back through a JavaScript bridge named "Android", whose calls set the activity
 * result and post a delayed finish. Page-load and SSL failures are shown to the user instead.
 * onCreate fills the fields before configureWebView and startPayment run, and the bridge and the
 * main-thread Handler share finishRunnable.
 */
package dalrotro.xtaxer.bank.alfabank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranodor.core.alfabank.structures.AlfaBankOrderStatus;
import com.dranodor.core.alfabank.structures.PaymentRequest;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class AlfaBankPaymentActivity extends Activity {

    /**
     * Tag attached to every log line written by this activity and its inner classes.
     */
    private final String TAG = AlfaBankPaymentActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; any that are missing fall back to empty strings or zero.
     */
    public static final String EXTRA_SUMM = "$summ";
    public static final String EXTRA_CURRENCY = "$currency";
    public static final String EXTRA_CURRENCY_CODE = "$currencycode";
    public static final String EXTRA_HIST_ORDER_ID = "$historderid";
    public static final String EXTRA_SHARED_ORDER_ID = "$sharedorderid";

    private String currency;
    private String currencyCode;
    /**
     * Both order ids default to 0 when absent and are passed to the payment request unchanged.
     */
    private long historyOrderId;
    private long sharedOrderId;
    /**
     * Amount in minor units, e.g. 1250 for 12.50, as produced in onCreate.
     */
    private int summ;
    private WebView web;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * even when posted from the JavaScript bridge thread.
     */
    private final Handler handler = new Handler();
    private final String URL_PAYMENT = TPProfile.AlfaBankConfig.UrlPayment;
    /**
     * Delays in milliseconds before finishing: 5 s after a failure, 3 s after a parsed result,
     * leaving the page's final screen visible.
     */
    private static final long TIMEOUT_ERR = 5_000;
    private static final long TIMEOUT_SUCC = 3_000;


    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's chosen locale so this activity's resources and
        // strings use that language.
        super.attachBaseContext(LocaleManager.setLocale(base));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpb_payment);

        // With no extras at all the fields keep their defaults: currency null, ids 0, summ 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currency = bundle.getString(EXTRA_CURRENCY, "");
            currencyCode = bundle.getString(EXTRA_CURRENCY_CODE, "");
            historyOrderId = bundle.getLong(EXTRA_HIST_ORDER_ID, 0);
            sharedOrderId = bundle.getLong(EXTRA_SHARED_ORDER_ID, 0);
            // Example: 12.5 formats as "12.50", which becomes 1250. Locale.US fixes the decimal
            // separator as a dot whatever the device locale is.
            double fare = bundle.getDouble(EXTRA_SUMM, 0);

            // amount in minor units: format with two decimals and strip the separators
            summ = Integer.parseInt(String.format(Locale.US, "%.2f", fare)
                    .replace(",", "").replace(".", ""));
        }

        web = findViewById(R.id.web);
        // Must run before startPayment so the clients and the bridge are in place when the first
        // page loads.
        configureWebView();

        startPayment();
    }


    private void configureWebView() {
        // Drops cache, history, form data and remembered SSL decisions so each payment starts
        // without a previous session's state.
        web.clearCache(true);
        web.clearHistory();
        web.clearFormData();
        web.clearSslPreferences();

        WebSettings webSettings = web.getSettings();
        // JavaScript is required because the page returns its result by calling the "Android"
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient());

        web.setWebViewClient(new WebViewClient() {

            // On API 24 and up, returning false lets the WebView load the link itself, so
            // navigation stays inside this view.
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return false;
            }

            // Older-API variant: keeps navigation in this view by loading the URL here and
            // reporting it as handled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }


            // API 23+ variant; it does not call the overload below, so that one handles errors
            // only on older devices.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                Log.e(TAG, String.format(Locale.getDefault(), "onReceivedError: %d - %s - %s",
                        error.getErrorCode(), error.getDescription(), request.getUrl()));

                // a failed image or script of a loaded page is no failed payment page
                if (!request.isForMainFrame())
                    return;

                showErrorDialog(String.format(Locale.getDefault(),
                        "Error code: %d\n%s",
                        error.getErrorCode(),
                        error.getDescription()));
            }


            // Opens the error dialog for every error reported here, with no main-frame check.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(TAG, String.format(Locale.getDefault(),
                        "onReceivedError: %d - %s - %s", errorCode,
                        description, failingUrl));

                showErrorDialog(String.format(Locale.getDefault(),
                        "Error code: %d\n%s",
                        errorCode,
                        description));
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e(TAG, "onReceivedSslError() - " + error.toString());
                // The default implementation cancels the load, so the page never continues past a
                // certificate error.
                super.onReceivedSslError(view, handler, error);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(AlfaBankPaymentActivity.this);

                // Message shows the primary SSL error code and the certificate text; the only
                // button closes this activity.
                builder.setMessage(getString(R.string.msg_err_invalid_ssl_cert,
                        error.getPrimaryError(),
                        error.getCertificate().toString()))
                        .setTitle(getString(android.R.string.dialog_alert_title))
                        .setIcon(ContextCompat.getDrawable(AlfaBankPaymentActivity.this,
                                android.R.drawable.ic_dialog_alert))
                        .setNegativeButton(getString(android.R.string.ok),
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });

                Dialog dialog = builder.create();
                // Back and outside touches are blocked, so pressing OK is the only way out, and it
                // finishes the activity.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted()");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished()");
            }
        });

        // Page scripts reach the inner class's methods as Android.error(...) and
        // Android.paymentResult(...).
        web.addJavascriptInterface(new WebViewInterface(), "Android");
    }

    /**
     * Request body example: "DATA=<url-encoded Base64 of the JSON>&LANG=en". Uri.encode escapes
     * the '+', '/' and '=' that Base64 can produce.
     */
    private void startPayment() {
        Log.d(TAG, String.format("starting payment for %s %s",
                summ,
                currency));

        PaymentRequest pr = new PaymentRequest();

        pr.summ = summ;
        pr.historyOrderId = historyOrderId;
        pr.sharedOrderId = sharedOrderId;
        // Session id comes from the global configuration as it stands when payment starts.
        pr.sessionId = XConfiguration.sessId;

        Gson gson = new Gson();
        String strData = gson.toJson(pr);
        // NO_WRAP keeps the Base64 on one line so no line breaks end up in the form value.
        String strEncoded = Base64.encodeToString(strData.getBytes(), Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder();
        sb.append("DATA=").append(Uri.encode(strEncoded));
        sb.append("&LANG=").append(LocaleManager.getLocale(getResources()).getLanguage());

        Log.d(TAG, "request = " + pr.toString());

        web.postUrl(URL_PAYMENT, sb.toString().getBytes());
    }

    /**
     * Starts a separate error activity; this one stays open behind it and sets no result.
     */
    private void showErrorDialog(String msg) {
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Called by the WebView on its own background thread, so finishing is posted to the
     * main-thread Handler rather than done directly.
     */
    private class WebViewInterface {

        @JavascriptInterface
        public void error(String error) {
            Log.e(TAG, "web interface error = " + error);
            // The page sends Base64 text; the decoded form is only logged, and the result is
            // always RESULT_CANCELED.
            String decodedError = new String(Base64.decode(error.getBytes(), Base64.DEFAULT));
            Log.e(TAG, "web interface error decoded = " + decodedError);
            setResult(Activity.RESULT_CANCELED);
            handler.postDelayed(finishRunnable, TIMEOUT_ERR);
        }

        @JavascriptInterface
        public void paymentResult(String response) {
            Log.d(TAG, "web result = " + response);
            String decodedResponse = new String(Base64.decode(response.getBytes(), Base64.DEFAULT));
            Log.d(TAG, "web result decoded = " + decodedResponse);

            try {
                Gson gson = new Gson();
                // Any well-formed JSON counts as success; ErrorMessage is only logged and does not
                // change the result.
                AlfaBankOrderStatus orderStatus = gson.fromJson(decodedResponse, AlfaBankOrderStatus.class);
                Log.d(TAG, "ErrorMessage = " + orderStatus.ErrorMessage);
                setResult(Activity.RESULT_OK);
                handler.postDelayed(finishRunnable, TIMEOUT_SUCC);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "cannor parse token reg response");
                setResult(Activity.RESULT_CANCELED);
                handler.postDelayed(finishRunnable, TIMEOUT_ERR);
            }
        }
    }
}
