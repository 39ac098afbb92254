/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): a plain view on
 * a light background that draws its map's marker icons at their projected points and reports taps as map
 * clicks. Nothing is fetched.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEEE6);
        setWillNotDraw(false);
    }

    /** Hands the map over on the main thread, posted like the real SDK does once the map is loaded. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.clickListener != null)
            map.clickListener.onMapClick(map.getProjection().fromScreenLocation(
                    new Point((int) event.getX(), (int) event.getY())));
        return true;
    }
}
