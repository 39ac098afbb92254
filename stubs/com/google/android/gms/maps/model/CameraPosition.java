/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): where the map
 * looks, without tilt or bearing.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
