/*
 * Loads the bank's card-token registration page in a WebView and returns the registered card data
 * to the caller. onCreate sets up the WebView, and configureWebView attaches the Android
 * JavaScript bridge and then loads the token URL. The page calls tokenResult with Base64 JSON for
 * a DataType, which is returned at once with RESULT_OK as a Serializable extra under EXTRA_DT.
 * Page errors and unparsable replies set RESULT_CANCELED and finish after 5 s.
 */
package dalrotro.xtaxer.lpb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dranodor.core.lpb.structures.DataType;
import com.dranodor.core.lpb.structures.LpbError;
import com.dranodor.core.payment.LpbConfig;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

public class TokenRegistrationActivity extends Activity
{
    private final String TAG = TokenRegistrationActivity.class.getSimpleName();
    /**
     * Key under which the caller finds the returned DataType in the result intent's extras.
     */
    public static final String EXTRA_DT = "$datatype";

    private final String URL_TOKEN_REG;
    
    {
        // The cast throws at construction if the profile's BankPaymentConfig is not an LpbConfig.
        URL_TOKEN_REG = ((LpbConfig) TPProfile.BankPaymentConfig).UrlToken;
    }

    private WebView web;
    private final Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
        Log.d(TAG, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reuses the payment layout; only its R.id.web WebView is used here.
        setContentView(R.layout.lpb_payment);
        
        web = findViewById(R.id.web);
        configureWebView();
    }

    private void configureWebView()
    {
        // Starts from an empty cache, history, form data and SSL decision store, so card entry
        // begins fresh.
        web.clearCache(true);
        web.clearHistory();
        web.clearFormData();
        web.clearSslPreferences();

        WebSettings webSettings = web.getSettings();

        webSettings.setJavaScriptEnabled(true);

        web.setWebChromeClient(new WebChromeClient());
        // Keeps every link inside this WebView on both the older and the newer API levels.
        web.setWebViewClient(new WebViewClient()
        {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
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

        // Must stay before loadUrl, because a bridge object is injected only into pages loaded
        // after it is added.
        web.addJavascriptInterface(new WebViewInterface(), "Android");
        
        // A plain GET with no parameters; everything else comes from the page and its later bridge
        // calls.
        web.loadUrl(URL_TOKEN_REG);
    }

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

            Toast.makeText(TokenRegistrationActivity.this, err.toString(), Toast.LENGTH_LONG).show();
            // Cancelled now, with the activity closed after TIMEOUT_ERR so the toast can be read.
            setResult(Activity.RESULT_CANCELED);
            
            handler.postDelayed(finishRunnable, TIMEOUT_ERR);
        }

        @JavascriptInterface
        public void tokenResult(String data)
        {
            // the card holder, number and token stay out of the log
            Log.d(TAG, "web result received");
            String decodedData = new String(Base64.decode(data.getBytes(), Base64.DEFAULT));

            try
            {
                Gson gson = new Gson();
                DataType dataType = gson.fromJson(decodedData, DataType.class);

                Log.d(TAG, "data received");

                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                // Stored as a Serializable, so the whole parsed DataType travels back to the
                // caller in the result intent.
                bundle.putSerializable(EXTRA_DT, dataType);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                // Finishes at once on success, unlike the delayed finish after a failure.
                finish();
            }
            catch(JsonSyntaxException e)
            {
                Log.e(TAG, "cannor parse token reg response");
                setResult(Activity.RESULT_CANCELED);
                // A reply that is not valid DataType JSON is handled like a page error: cancelled,
                // then closed after 5 s.
                handler.postDelayed(finishRunnable, TIMEOUT_ERR);
            }
        }
    }
    
    /**
     * Posted from the bridge callbacks so that finish runs on the handler's main-thread looper.
     */
    private Runnable finishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            finish();
        }
    };

    private static final long TIMEOUT_SUCC = 3000;
    private static final long TIMEOUT_ERR = 5000;

}
