/*
 * Stand-in for the device's map library (com.google.android.maps): no tiles are fetched; the
 * view paints a plain background (darker in satellite mode) and draws its overlays on it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    int zoom = 1;
    GeoPoint center = new GeoPoint(0, 0);
    private boolean satellite;
    private boolean streetView;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing; the real MapView shows zoom controls when on is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public void setStreetView(boolean on) {
        streetView = on;
        invalidate();
    }

    public boolean isStreetView() {
        return streetView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 60, 40) : Color.rgb(235, 230, 215));
        for (Overlay overlay : overlays) {
            // Only the shadow-false pass; the real MapView first draws every overlay with shadow
            // true.
            overlay.draw(canvas, this, false);
        }
    }
}
