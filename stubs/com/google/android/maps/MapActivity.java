/*
 * Stand-in for the device's map library (com.google.android.maps), which no registry serves:
 * only the members that MapScreen calls. An Activity that says whether it shows a route.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
