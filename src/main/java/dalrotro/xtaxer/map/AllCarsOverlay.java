/*
 * Mirrors reported car positions as markers on a Google map, keeping one marker per car id in
 * carMarkers. updateAllCars takes the latest tracks, animates existing markers to their new spot
 * over ten seconds, removes markers for cars no longer reported and adds markers for new ones with
 * each car company's icon. Animation frames run as runnables on a handler, and each marker's tag
 * holds its current runnable so that a newer move cancels the older one. The public and animation
 * methods are synchronized on the overlay, so updates and clearing do not interleave.
 */
package dalrotro.xtaxer.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.structures.Position;
import com.dranodor.core.network.structures.Trck;
import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class AllCarsOverlay
{
    private final String TAG = AllCarsOverlay.class.getSimpleName();

    private GoogleMap gmap;
    /**
     * Maps a car id to its marker; holds only markers that are currently on the map.
     */
    private Hashtable<String, Marker> carMarkers = new Hashtable<String, Marker>();
    /**
     * Created on the constructing thread's looper, so the overlay must be built on a thread that
     * has one, normally the main thread.
     */
    private final Handler handler = new Handler();
    private Context context;

    public AllCarsOverlay(GoogleMap gmap, Context context)
    {
        Log.i(TAG, "Creating AllCarsOverlay");
        this.gmap = gmap;
        this.context = context;
    }

    public synchronized void clearAll()
    {
        Log.i(TAG, "Clear all");

        Marker marker;

        for(Enumeration<String> enumKey = carMarkers.keys(); enumKey.hasMoreElements(); )
        {
            String key = enumKey.nextElement();
            marker = carMarkers.get(key);
            // Each marker is taken off the map before the table is emptied, so none is left
            // orphaned.
            marker.remove();
        }

        carMarkers.clear();
    }

    public synchronized void updateAllCars(Trck[] tracks)
    {
        Log.d(TAG, "updateAllCars()");

        Hashtable<String, Position> newCars = new Hashtable<>();

        // Flattens all tracks into one table keyed by CAR_ID; if a car appears twice, the later
        // position wins.
        for(Trck track: tracks)
            for(Position pos: track.POS)
                newCars.put(pos.CAR_ID, pos);

        Marker marker;

        // cars that are no longer reported
        Set<String> removedCars = new HashSet<>();

        for(Enumeration<String> enumKey = carMarkers.keys(); enumKey.hasMoreElements(); )
        {
            String key = enumKey.nextElement();

            if(newCars.containsKey(key))
                    animateMarker(carMarkers.get(key), new LatLng(newCars.get(key).LAT / 1000000.0, newCars.get(key).LON / 1000000.0));
            else
            {
                carMarkers.get(key).remove();

                removedCars.add(key);
            }
        }

        // Removal is deferred until the enumeration ends, so the table is not changed while its
        // keys are walked.
        carMarkers.keySet().removeAll(removedCars);

        for(Enumeration<String> enumKey = newCars.keys(); enumKey.hasMoreElements(); )
        {
            String k = enumKey.nextElement();

            // Only ids without a marker get one here; cars already present were animated in the
            // loop above.
            if(!carMarkers.containsKey(k))
            {
                // The company's car drawable must be a BitmapDrawable, or the cast throws.
                Drawable drawable = CompanyManager.getById(newCars.get(k).getCarCompanyId()).getCarMarker(context);

                marker = gmap.addMarker(new MarkerOptions()
                        .position(new LatLng(newCars.get(k).LAT / 1000000.0, newCars.get(k).LON / 1000000.0))
                        .icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) drawable).getBitmap())));

                carMarkers.put(newCars.get(k).CAR_ID, marker);
            }
        }
    }

    private synchronized void animateMarker(final Marker marker, final LatLng toPosition)
    {
        Log.d(TAG, "animate marker");

        // Moves of 5 m or less are ignored, leaving the marker and any running animation as they
        // are.
        if(filterPosition(marker.getPosition(), toPosition))
        {
            Log.d(TAG, "filtered position");
            return;
        }

        final long start = SystemClock.uptimeMillis();
        Projection proj = gmap.getProjection();
        // Round-trips the current position through screen pixels on the current projection, so the
        // animation starts from the pixel where the marker is drawn.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 10000;
        final Interpolator interpolator = new LinearInterpolator();

        Object tag = marker.getTag();

        // The tag holds the runnable of any earlier animation; removing its callbacks stops it, so
        // two runnables never move the same marker. The tag must therefore only ever hold a
        // Runnable.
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
                // The interpolation is linear over 10 s: at 2500 ms t is 0.25, and the marker sits
                // a quarter of the way from the start to the target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames stop once t reaches 1, which leaves the marker at the target.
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

        // distanceBetween writes the distance in metres into distance[0]; 5 m or less counts as no
        // real move.
        return distance[0] <= 5;
    }

    public synchronized void refreshCompanies()
    {
        Log.i(TAG, "Refreshing companies");

        // Both branches look up every company id through CompanyManager.getById and discard the
        // result, so any effect comes from that lookup itself.
        if(XConfiguration.SHOW_ONE)
        {
            for(Iterator<Integer> itr = CompanyManager.getIterator(); itr.hasNext(); )
                CompanyManager.getById(itr.next());
        }
        else
        {
            for(Iterator<Integer> itr = CompanyManager.getIterator(); itr.hasNext(); )
                CompanyManager.getById(itr.next());
        }
    }
}
