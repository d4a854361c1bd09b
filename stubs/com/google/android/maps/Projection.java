/*
 * Stand-in for the device's map library (com.google.android.maps): a plain projection around
 * the map's centre, 256 pixels for the whole world at zoom 0, doubling with each zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        // Latitude scales linearly, unlike the real library's Mercator projection, which stretches
        // it away from the equator.
        final double pixelsPerDegree = 256.0 * (1 << mapView.zoom) / 360.0;
        final GeoPoint c = mapView.center;
        out.x = (int) Math.round(mapView.getWidth() / 2.0
                + (in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 * pixelsPerDegree);
        out.y = (int) Math.round(mapView.getHeight() / 2.0
                - (in.getLatitudeE6() - c.getLatitudeE6()) / 1E6 * pixelsPerDegree);
        return out;
    }
}
