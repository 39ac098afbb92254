/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
