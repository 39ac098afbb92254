/*
 * Stand-in for the Google Maps SDK (not served, and a renderer that is not rebuilt here): Web Mercator
 * over a world 256dp wide at zoom 0, doubling with each zoom step, with the camera target at the middle
 * of the view. Taken from the camera and view size at the time GoogleMap.getProjection() is called.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double left;
    private final double top;

    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        left = worldX(camera.target.longitude) - width / 2.0;
        top = worldY(camera.target.latitude) - height / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - left),
                (int) Math.round(worldY(location.latitude) - top));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x + left) / worldSize;
        double y = (point.y + top) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)) * worldSize;
    }
}
