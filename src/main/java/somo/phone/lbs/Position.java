/*
 * Keeps the latest location as mutable fields. set overwrites all three values at once and marks
 * the position fresh, and nothing here clears that flag again. toString uses the default number
 * formatting.
 */
package somo.phone.lbs;

/**
 * The latest location fix. It is fresh once a fix has been set; toString gives the three log
 * columns latitude, longitude and altitude.
 */
public class Position {

    private double latitude;
    private double longitude;
    private float altitude;
    private boolean fresh = false;

    public void set(double lat, double lon, float alt) {
        latitude = lat;
        longitude = lon;
        altitude = alt;
        fresh = true;
    }

    public float getAltitude() {
        return altitude;
    }

    public boolean isFresh() {
        return fresh;
    }

    public String toString() {
        return latitude + "," + longitude + "," + altitude;
    }
}
