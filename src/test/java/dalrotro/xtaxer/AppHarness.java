package dalrotro.xtaxer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.media.AudioPlayer;
import com.dranodor.core.navigation.CurrentLocation;
import com.dranodor.core.network.ConnectionService;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.CurrentOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

/**
 * Runs the app the way its users do, against the dispatch stand-in: the host's part (device ids, a location,
 * permissions, mounted storage), the launcher screen, and every screen and the service that the app starts.
 */
public class AppHarness {
    public static final String REGISTERED = "350000000000000";
    public static final String BLOCKED = "350000000000001";
    public static final String MUST_REGISTER = "350000000000002";
    public static final double LAT = 56.9496, LON = 24.1052;

    public final Application app = RuntimeEnvironment.getApplication();
    public final DispatchServer server;
    public Activity welcome;
    public ActivityController<DranoDorActivity> main;

    public AppHarness() throws Exception {
        server = DispatchServer.start(0);
        System.setProperty("dispatch.port", String.valueOf(server.getPort()));
        XConfiguration.sessId = 0;
        XConfiguration.PROGRAM_STATE = 0;
        XConfiguration.currentAddress = null;
        CompanyManager.clear();
        CompanyManager.ver = "0";
        CurrentOrder.clear();
        CurrentLocation.setCurrentLocation(null);
        CurrentLocation.setManualLocationMode(false);
        TPProfile.Phone = null;
        AudioPlayer.destroy();
    }

    /** The device as the host gives it: ids, permissions, storage and a location in the city. */
    public AppHarness device(String imei) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei(imei);
        shadowOf(tm).setSimSerialNumber("8937100000000000000");
        shadowOf(tm).setSubscriberId("247010000000000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(LAT);
        loc.setLongitude(LON);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return this;
    }

    /** Starts the launcher screen and follows it to the main screen, creating the service it starts. */
    public DranoDorActivity launch() {
        welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Intent next = waitForActivity(welcome, DranoDorActivity.class);
        main = Robolectric.buildActivity(DranoDorActivity.class, next).setup();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ConnectionService.class, service).create();
        return main.get();
    }

    /** Waits until the screen has started an activity of the given class, and returns its intent. */
    public Intent waitForActivity(Activity from, Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            while (intent != null) {
                shadowOf(from).getNextStartedActivity();
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
                intent = shadowOf(from).peekNextStartedActivity();
            }
            return false;
        });
        return found[0];
    }

    /** Opens the next screen that the given screen started, of the given class. */
    public <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, waitForActivity(from, cls)).setup().get();
    }

    /** Runs the main looper until the condition holds; messages from the socket thread arrive meanwhile. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void stop() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        ConnectionService.disconnectFromServer();
        server.stop();
        System.clearProperty("dispatch.port");
    }

    /** The text a person sees on the screen, one shown TextView (or button) a line. */
    public static String visibleText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
