/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): the picture a
 * marker is drawn with.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    /** The app's drawable when made from a resource id: the marker decodes it with its view's resources. */
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap) {
        this(bitmap, 0);
    }

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
