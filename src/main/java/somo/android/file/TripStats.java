/*
 * Mutable trip totals, filled by GPSListener and written as a trailer by Logger.stopLog.
 */
package somo.android.file;

public class TripStats {

    public long time;
    public float distance;
    public float maxSpeed;
    public float avgSpeed;

    public int lap;
    public String fileName;

    @Override
    public String toString() {
	return "(" + time + ", " + distance + ", " + avgSpeed + ", " + maxSpeed + ")";
    }
}
