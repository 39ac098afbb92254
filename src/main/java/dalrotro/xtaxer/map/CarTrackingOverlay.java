/*
 * Shows one tracked car as a single marker on a Google map and glides it to each new reported
 * position. The first updateLocation creates the marker, using the supplied bitmap or else a
 * drawable resource. Later calls run a ten-second linear animation and skip moves of 5 m or less.
 * disable drops pending animation frames and the marker, so the next update starts over with a new
 * marker.
 */
package dalrotro.xtaxer.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dranodor.core.utils.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class CarTrackingOverlay
{
    private String TAG = CarTrackingOverlay.class.getSimpleName();

    private GoogleMap gmap;
    private final Handler handler = new Handler();
    private Marker carMarker = null;
    /**
     * The icon resource, used only when no bitmap was given.
     */
    private int drawId;
    private Bitmap bm;

    public CarTrackingOverlay(final GoogleMap gmap, int drId)
    {
        Log.d(TAG, "Creating CarTrackingOverlay...");

        this.gmap = gmap;
        drawId = drId;
    }

    public CarTrackingOverlay(final GoogleMap gmap, Bitmap bm)
    {
        Log.d(TAG, "Creating CarTrackingOverlay...");

        this.gmap = gmap;
        this.bm = bm;
    }

    public void enable()
    {
    }

    public void updateLocation(int lat, int lon)
    {
        Log.d(TAG, String.format(Locale.getDefault(), "Update location with %d, %d...", lat, lon));

        // Coordinates are integer millionths of a degree, so 55751244 becomes 55.751244; the first
        // call places the marker directly, with no animation.
        if(carMarker == null)
            carMarker = gmap.addMarker(new MarkerOptions()
                .position(new LatLng(lat / 1000000.0, lon / 1000000.0))
                .anchor(0.45f, 0.0f)
                .icon(bm != null ? BitmapDescriptorFactory.fromBitmap(bm) : BitmapDescriptorFactory.fromResource(drawId)));
        else
            animateMarker(carMarker, new LatLng(lat / 1000000.0, lon / 1000000.0));
    }

    private synchronized void animateMarker(final Marker marker, final LatLng toPosition)
    {
        Log.d(TAG, "animate marker");

        // Moves of 5 m or less leave the marker and any running animation untouched.
        if(filterPosition(marker.getPosition(), toPosition))
        {
            Log.d(TAG, "filtered position");
            return;
        }

        final long start = SystemClock.uptimeMillis();
        Projection proj = gmap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // Snaps the start to the pixel where the marker is drawn on the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 10000;
        final Interpolator interpolator = new LinearInterpolator();

        Object tag = marker.getTag();

        // A previous animation runnable kept in the tag is cancelled, so only the newest one moves
        // the marker.
        if(tag != null)
        {
            Log.d(TAG, "cancel animation");
            Runnable pendingAnimation = (Runnable) tag;
            handler.removeCallbacks(pendingAnimation);
        }

        Runnable positionUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear over 10 s: at 5000 ms t is 0.5, and the marker is midway between the
                // start and the target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if(t < 1.0)
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
            }
        };

        marker.setTag(positionUpdater);
        handler.post(positionUpdater);
    }

    private boolean filterPosition(LatLng position, LatLng target)
    {
        Log.d(TAG, "filterPosition()");

        float distance[] = new float[1];

        Location.distanceBetween(position.latitude, position.longitude, target.latitude, target.longitude, distance);

        return distance[0] <= 5;
    }

    public void disable()
    {
        // Clearing every callback first stops animation frames that would otherwise keep calling
        // setPosition on the removed marker.
        handler.removeCallbacksAndMessages(null);
        if(carMarker != null)
            carMarker.remove();
        // Reset so that the next updateLocation adds a fresh marker instead of animating the
        // removed one.
        carMarker = null;
    }
}
