/*
 * Stand-in for the device's map library (com.google.android.maps): something MapView draws on
 * top of the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
