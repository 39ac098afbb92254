/*
 * Startup activity that picks a logo, fills shared static settings in XConfiguration, checks that
 * the app can run, and then opens DranoDorActivity. onCreate sets the layout, logo and company id,
 * then checks permissions. When both are granted, a background thread checks the network, then
 * external storage, then reads the telephony identifiers. Only when all three pass does
 * welcomeThread start, wait and launch the main activity. Worker threads post status text to the
 * main thread through the handler. When offline, a connectivity receiver re-runs the chain, and
 * denied permissions end in a dialog that closes the screen.
 */
package dalrotro.xtaxer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranodor.core.companies.CompanyId;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

import dalrotro.xtaxer.utils.LocaleManager;

public class WelcomeScreen extends Activity {


    /**
     * Log tag used for every message from this screen.
     */
    private final String TAG = "WelcomeScreen";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSIONS = 10002;
    /**
     * Intent extra keys read in onCreate: a non-zero int under EXTRA_PACKAGE marks a launch by
     * another app, and EXTRA_LOGO carries encoded logo bytes.
     */
    private final String EXTRA_PACKAGE = "$package_id";
    private final String EXTRA_LOGO = "$app_logo";

    /**
     * Milliseconds welcomeThread sleeps before opening the main activity; onCreate sets it to 0
     * for launches from another app, so the wait is skipped.
     */
    private short WELCOME_SCREEN_DISPLAY = 2000;
    public final int MSG_DISPLAY_TEXT = 1;

    private TextView txtWelcomeState;
    private ImageView imgAppLogo;

    /**
     * Kept so an earlier rationale Snackbar can be dismissed before a new one is shown, or when
     * permissions are denied.
     */
    private Snackbar mSnackbar;

    /**
     * Stays null until the first check finds no connection; startCheckingNetwork creates it.
     */
    private BroadcastReceiver networkStateReceiver = null;

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleManager.setLocale becomes the base context, so resource
        // and string lookups go through it.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "===== Starting WELCOME SCREEN =====");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs before any layout is set; it only fills XConfiguration.SCREEN_SUFFIX.
        this.determineScreenDensity();

        // Force the default font scale on the welcome screen
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = (float) 1.0;
        // API 17 and later take the createConfigurationContext branch; older versions update the
        // shared Resources in place with the current display metrics.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            createConfigurationContext(configuration);
        }else{
            getResources().updateConfiguration(configuration, metrics);
        }

        final Bundle extras = getIntent().getExtras();
        // Check if we are called from launcher...
        final boolean isThirdPartyLaunch = (extras != null) ? (extras.getInt(EXTRA_PACKAGE, 0) != 0) : false;
        // Launches from another app use the black layout and take the company id from the extras.
        // Normal launches choose a built-in logo and derive the id from this app's package name.
        if (isThirdPartyLaunch) {
            setContentView(R.layout.welcome_black);
            Log.d(TAG, "Found launcher parameters: " + extras.toString());
            int appCompPkgId = extras.getInt(EXTRA_PACKAGE, 0);
            if (appCompPkgId != 0) {
                Log.d(TAG, "Click Taxi is launched from packageId = " + appCompPkgId);
                // A zero delay makes welcomeThread open the main activity at once, with no splash
                // pause.
                WELCOME_SCREEN_DISPLAY = 0;
                XConfiguration.appCompId = appCompPkgId;
            }
            // The logo is stored in XConfiguration as well as shown, so later screens can reuse
            // the same bitmap.
            byte[] logoBitmapByteArray = extras.getByteArray(EXTRA_LOGO);
            if (logoBitmapByteArray != null) {
                Log.d(TAG, "Found custom logo");
                Bitmap logoBitmap = BitmapFactory.decodeByteArray(logoBitmapByteArray, 0, logoBitmapByteArray.length);
                ImageView img = findViewById(R.id.img_app_logo);
                img.setImageBitmap(logoBitmap);
                XConfiguration.appCustomLogo = logoBitmap;
            }
        } else {
            Log.d(TAG, "No launcher parameters, true -= DranoDor =-");
            setContentView(R.layout.welcome_screen);
            imgAppLogo = findViewById(R.id.img_app_logo);
            String pkgName = getApplicationInfo().packageName;
            Log.w(TAG, "Found package name = " + pkgName);

            // The logo is chosen by exact match on this build's package name; any name not listed
            // gets the general logo.
            if (pkgName.equals("ru.faetontaxi")) {
               Log.w(TAG, "Loading custom FAETON logo");
                imgAppLogo.setImageResource(R.drawable.app_logo_faeton);
            } else if (pkgName.equals("redcab.dranodor")) {
                Log.w(TAG, "Loading custom RTP logo");
                imgAppLogo.setImageResource(R.drawable.app_logo_redcab);
            } else if (pkgName.equals("a2b.taxi")) {
                Log.w(TAG, "Loading custom A2B logo");
                imgAppLogo.setImageResource(R.drawable.app_logo_a2b);
            } else if (pkgName.equals("baltictaxi.xtaxer")) {
                Log.w(TAG, "Loading custom Baltic logo");
                imgAppLogo.setImageResource(R.drawable.app_logo_bt);
            } else if (pkgName.equals("alviksa.xtaxer")) {
                Log.w(TAG, "Loading custom Alviksa logo");
                imgAppLogo.setImageResource(R.drawable.app_logo_alviksa);
            } else {
                Log.w(TAG, "Loading general CLICK_TAXI logo");
                imgAppLogo.setImageResource(R.drawable.app_logo);
            }

            // The id comes from CompanyId's mapping of the package name; the third-party branch
            // takes it from the intent instead.
            XConfiguration.appCompId = getAppCompPackageId();
            Log.d(TAG, "Setting app package id = " + XConfiguration.appCompId);
        }

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.i(TAG, "Launching CLICK_TAXI ver = " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot get DranoDor version!");
        }

        // The status view must be found before loading starts, because background steps post text
        // to it through the handler.
        txtWelcomeState = findViewById(R.id.text_welcome_state);
        startProgramLoadingFromAnotherThread();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        try {
            // Removing the receiver here covers the case where the activity closes while still
            // waiting for a connection; the exception is thrown when it was never registered or
            // was already removed.
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called; the receiver is released and the activity finishes directly.
        Log.d(TAG, "onBackPressed()");
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        finish();
    }

    private void startProgramLoadingFromAnotherThread() {
        // Loads in a background thread when both permissions are granted,
        // otherwise asks the user for them first
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            // The checks run off the main thread; their status text still reaches the screen
            // because displayMessage goes through the handler.
            Thread thread = new Thread("LOAD_CT") {
                @Override
                public void run() {

                    startProgramLoading();
                }
            };
            thread.start();
        } else {
            requestPermissions();
        }
    }

    /**
     * Each check shows its own message when it fails, and the chain stops at the first failure.
     * Only when the network, storage and identifiers all pass is welcomeThread started. This runs
     * on the LOAD_CT thread, or on the main thread when called from the receiver or the permission
     * callbacks.
     */
    private void startProgramLoading() {
        if (checkInternetConnection()) {
            if (isSDcardPresent()) {
                if (configure()) {
                    welcomeThread.setName("WelcomeScreenThread");
                    welcomeThread.start();
                }
            }
        }
    }

    /*
        Checks for *general* internet connection
     */
    private boolean checkInternetConnection() {
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        // All three conditions are needed; a null active network, or one that is present but
        // unavailable or not connected, counts as offline.
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            isConnected = true;
            displayMessage(getString(R.string.txt_loading));
            stopCheckingNetwork();
        } else {
            displayMessage(getString(R.string.msg_txt_no_internet));
            // While offline, the receiver waits for a connectivity broadcast that re-runs
            // startProgramLoading.
            startCheckingNetwork();
        }

        return isConnected;
    }

    private void startCheckingNetwork() {
        // The field is never reset to null, so the receiver is created and registered at most once
        // per activity instance.
        if (networkStateReceiver == null) {
            Log.d(TAG, "startCheckingNetwork()");
            networkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // onReceive runs on the main thread here, so a reload started from it runs its
                    // checks there too.
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        Log.w(TAG, "CONNECTIVITY_ACTION received!");
                        startProgramLoading();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkStateReceiver, intentFilter);
        }
    }

    private void stopCheckingNetwork() {
        Log.d(TAG, "stopCheckingNetwork()");
        try {
            // The catch covers the case where the receiver was never registered or was already
            // removed.
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }


    // Reads IMEI, SIMSN and IMSI (emulated values are used when running emulated)
    private boolean configure() {
        boolean configureSuccessful = false;
        // The settings are cleared first, so any identifier the TelephonyManager returns as null
        // stays at the value clear() left it.
        XConfiguration.clear();
        String IMEI = null,
                SIMSN = null,
                IMSI = null;
        TelephonyManager teManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On emulated builds the constant EMULATED_* values stand in for the values read from the
        // device.
        if (!XConfiguration.IS_EMULATED) {
            // Android O and later provide getImei; older versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                IMEI = teManager.getImei();
            } else {
                IMEI = teManager.getDeviceId();
            }
            SIMSN = teManager.getSimSerialNumber();
            IMSI = teManager.getSubscriberId();
        } else {
            IMEI = XConfiguration.EMULATED_IMEI;
            SIMSN = XConfiguration.EMULATED_SIMSN;
            IMSI = XConfiguration.EMULATED_IMSI;
        }

        if (IMEI != null)
            XConfiguration.IMEI = IMEI;
        if (SIMSN != null)
            XConfiguration.SIMSN = SIMSN;
        if (IMSI != null)
            XConfiguration.IMSI = IMSI;

        // TextUtils.isEmpty treats both null and "" as missing. Checks go in order IMEI, SIMSN,
        // IMSI, and only the first missing one is reported; for example, a device with no SIM
        // serial and no IMSI shows only the SIM serial message.
        if (TextUtils.isEmpty(XConfiguration.IMEI)) {
            displayMessage(getString(R.string.msg_err_no_imei));
        } else if (TextUtils.isEmpty(XConfiguration.SIMSN)) {
            displayMessage(getString(R.string.msg_err_no_simsn));
        } else if (TextUtils.isEmpty(XConfiguration.IMSI)) {
            displayMessage(getString(R.string.msg_err_no_imsi));
        } else {
            teManager.getNetworkType();
            configureSuccessful = true;
        }

        return configureSuccessful;
    }

    /**
     * This is built at field initialisation, so it is bound to the main thread's looper and may
     * touch views. Message codes other than MSG_DISPLAY_TEXT are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISPLAY_TEXT:
                    txtWelcomeState.setText(msg.obj.toString());
                    break;
            }
        }
    };

    private void displayMessage(String message) {
        if (handler != null) {
            // Posting rather than setting text directly lets callers on any thread update the
            // status view.
            handler.obtainMessage(MSG_DISPLAY_TEXT, message).sendToTarget();
        }
    }

    /**
     * This is a single Thread object held in a field; startProgramLoading starts it only after
     * every check has passed.
     */
    private Thread welcomeThread = new Thread() {

        @Override
        public void run() {
            Log.i(TAG, "==========================================================================\n" +
                    "Starting XTAXER\n" +
                    "==========================================================================");
            // With a zero delay the main activity opens at once, with no check of isFinishing.
            if (WELCOME_SCREEN_DISPLAY == 0) {
                Intent i = new Intent(WelcomeScreen.this, DranoDorActivity.class);
                startActivity(i);
                finish();
            } else {
                try {
                    sleep(WELCOME_SCREEN_DISPLAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // This is in finally, so the main activity still starts if the sleep is
                    // interrupted, unless the user has left this screen meanwhile.
                    if (!isFinishing()) {
                        startActivity(new Intent(WelcomeScreen.this, DranoDorActivity.class));
                        finish();
                    }
                }
            }
        }
    };

    private boolean isSDcardPresent() {
        boolean result = false;
        // Only MEDIA_MOUNTED counts as present. A removed card gets its own message, and every
        // other state, including MEDIA_MOUNTED_READ_ONLY, is reported as inaccessible.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            displayMessage(getString(R.string.msg_text_no_sd_card_found));
        } else {
            displayMessage(getString(R.string.msg_text_cannot_access_sd_card));
        }
        return result;
    }

    /**
     * Reports whether the package named by the local constant is installed; getPackageInfo throws
     * NameNotFoundException when it is not.
     */
    private boolean isBalticAppInstalled() {
        String BALTIC_TAXI_APP = "lv.baltictaxi";
        PackageManager packageManager = getPackageManager();
        boolean appInstalled;
        try {
            packageManager.getPackageInfo(BALTIC_TAXI_APP, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No BalticApp found", e);
            appInstalled = false;
        }
        return appInstalled;
    }

    private int getAppCompPackageId() {
        // The result is whatever CompanyId maps this app's package name to.
        return CompanyId.getAppCompPkgId(getApplicationInfo().packageName);
    }

    public void determineScreenDensity() {
        // These flags are boolean resources, which take their values from density-qualified
        // resource folders.
        boolean is_ldpi = getResources().getBoolean(R.bool.is_ldpi);
        boolean is_mdpi = getResources().getBoolean(R.bool.is_mdpi);
        boolean is_hdpi = getResources().getBoolean(R.bool.is_hdpi);
        boolean is_xhdpi = getResources().getBoolean(R.bool.is_xhdpi);
        boolean is_xxhdpi = getResources().getBoolean(R.bool.is_xxhdpi);
        boolean is_xxxhdpi = getResources().getBoolean(R.bool.is_xxxhdpi);

        Log.d(TAG, "is_ldpi = " + is_ldpi);
        Log.d(TAG, "is_mdpi = " + is_mdpi);
        Log.d(TAG, "is_hdpi = " + is_hdpi);
        Log.d(TAG, "is_xhdpi = " + is_xhdpi);
        Log.d(TAG, "is_xxhdpi = " + is_xxhdpi);
        Log.d(TAG, "is_xxxhdpi = " + is_xxxhdpi);

        // The first true flag wins, in order from ldpi to xxxhdpi; for example, if both is_hdpi
        // and is_xhdpi were true the suffix would be "_hdpi". If none is true it falls back to
        // "_mdpi".
        if (is_ldpi) {
            XConfiguration.SCREEN_SUFFIX = "_ldpi";
        } else if (is_mdpi) {
            XConfiguration.SCREEN_SUFFIX = "_mdpi";
        } else if (is_hdpi) {
            XConfiguration.SCREEN_SUFFIX = "_hdpi";
        } else if (is_xhdpi) {
            XConfiguration.SCREEN_SUFFIX = "_xhdpi";
        } else if (is_xxhdpi) {
            XConfiguration.SCREEN_SUFFIX = "_xxhdpi";
        } else if (is_xxxhdpi) {
            XConfiguration.SCREEN_SUFFIX = "_xxxhdpi";
        } else {
            XConfiguration.SCREEN_SUFFIX = "_mdpi";
        }
    }

    private void requestPermissions() {
        Log.d(TAG, "checking permissions");
        final String[] requiredPermissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        final List<String> notGrantedPermissions = new ArrayList<String>();
        // Only permissions still missing are requested, so a second pass asks just for those that
        // remain.
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                Log.w(TAG, permission + " is not granted!");
                notGrantedPermissions.add(permission);
            }
        }

        if (notGrantedPermissions.size() > 0) {
            boolean showRationale = false;
            for (String permission : notGrantedPermissions) {
                // One permission that needs an explanation is enough to show the Snackbar for the
                // whole set.
                showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
            if (showRationale) {
                Log.d(TAG, "explanation required...");
                if (mSnackbar != null && mSnackbar.isShown())
                    mSnackbar.dismiss();
                // The Snackbar stays until dismissed; the system prompt appears only when the user
                // taps its action.
                mSnackbar = Snackbar.make(findViewById(R.id.layout_container),
                        getString(R.string.msg_grant_permissions), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.title_enable_permission), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //explanation required (!)
                                ActivityCompat.requestPermissions(WelcomeScreen.this,
                                        notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), REQUEST_PERMISSIONS);
                            }
                        });
                mSnackbar.show();
            } else {
                Log.d(TAG, "requesting...");
                ActivityCompat.requestPermissions(this,
                        notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), REQUEST_PERMISSIONS);
            }
        } else startProgramLoading();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Empty results leave isGranted false, so that case ends in the exit dialog.
                boolean isGranted = grantResults.length > 0;
                String noGrantedPermissions = "";
                for (int i=0; i<permissions.length; i++) {
                    // The expression reduces to isGranted && granted, so any single denial keeps
                    // it false.
                    isGranted = isGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? true : false;
                    // This builds a newline-separated list of the denied names. For example, with
                    // READ_PHONE_STATE granted and WRITE_EXTERNAL_STORAGE denied, it holds only
                    // "android.permission.WRITE_EXTERNAL_STORAGE\n", which becomes the dialog's
                    // message argument.
                    noGrantedPermissions += (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "" : permissions[i] +"\n";
                }
                if (isGranted) {
                    // all permissions granted, continue loading
                    Log.d(TAG, String.format("Permission %s granted!", permissions[0]));
                    // This runs on the main thread, so the checks run there.
                    startProgramLoading();
                } else {
                    // some permission denied, show the missing ones and exit
                    Log.e(TAG, String.format("Permission %s NOT granted! Exit.", permissions.length > 0 ? permissions[0] : ""));
                    if (mSnackbar != null)
                        mSnackbar.dismiss();
                    try {
                        // The receiver is released before the screen closes; the catch covers the
                        // case where it was never registered.
                        unregisterReceiver(networkStateReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("").setTitle(getString(android.R.string.dialog_alert_title))
                            .setMessage(getString(R.string.msg_please_grant_permissions_app, noGrantedPermissions))
                            .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                            .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    Dialog dialog = builder.create();
                    // With cancel and outside-touch disabled, the OK button is the only way out of
                    // the dialog, and it finishes the activity.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                return;
            }
        }
    }
}
