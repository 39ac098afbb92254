/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): what a new
 * marker is made of. The anchor is the point of the icon (as fractions of its size) that sits on the
 * position; by default the middle of its bottom edge.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
