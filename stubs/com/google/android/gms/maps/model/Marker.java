/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): a marker kept in
 * its map's list until removed; every change asks the map view to draw again. Made by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final View view;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private volatile LatLng position;
    private volatile Object tag;

    public Marker(MarkerOptions options, List<Marker> markers, View view) {
        this.markers = markers;
        this.view = view;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.postInvalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        markers.remove(this);
        view.postInvalidate();
    }

    /** Draws the icon with its anchor on the projected position (a plain dot when it has no bitmap). */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        Point p = projection.toScreenLocation(position);
        Bitmap bitmap = icon == null ? null : icon.bitmap;
        if (bitmap == null && icon != null && icon.resourceId != 0)
            bitmap = BitmapFactory.decodeResource(view.getResources(), icon.resourceId);
        if (bitmap == null)
            canvas.drawCircle(p.x, p.y, 8 * view.getResources().getDisplayMetrics().density, paint);
        else
            canvas.drawBitmap(bitmap, p.x - anchorU * bitmap.getWidth(), p.y - anchorV * bitmap.getHeight(), paint);
    }
}
