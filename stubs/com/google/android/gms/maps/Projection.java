// Stand-in for Google Play services maps' Projection: the real maps client only talks to the Play
// services app and its map renderer on a device. Converts between points and screen pixels with
// the Web Mercator projection (256-pixel world at zoom 0) around the camera snapshot it was made
// from; the camera target sits at the centre of the map view less its padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE = 256.0;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final double targetX;
    private final double targetY;

    Projection(CameraPosition camera, double centreX, double centreY) {
        this.worldSize = TILE * Math.pow(2, camera.zoom);
        this.centreX = centreX;
        this.centreY = centreY;
        this.targetX = worldX(camera.target.longitude);
        this.targetY = worldY(camera.target.latitude);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = worldY(location.latitude) - targetY;
        return new Point((int) Math.round(centreX + dx * worldSize), (int) Math.round(centreY + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = targetX + (point.x - centreX) / worldSize;
        double y = targetY + (point.y - centreY) / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }
}
