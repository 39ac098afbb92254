/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): keeps the
 * camera and the markers of one MapView and draws the markers; no tiles are fetched.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    OnMapClickListener clickListener;

    GoogleMap(MapView view) {
        this.view = view;
        // Icon-less markers become a red dot of this paint; the real SDK shows its default pin.
        paint.setColor(Color.RED);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.postInvalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * Not in the SDK: MapView.onDraw calls it to paint markers only, no tiles.
     */
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        for (Marker marker : markers)
            marker.draw(canvas, projection, paint);
    }
}
