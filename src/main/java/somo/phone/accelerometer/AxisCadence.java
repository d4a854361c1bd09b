/*
 * Turns one axis's samples into a stroke rate with a two-state peak and valley tracker. update
 * must receive samples in time order, and every getter reads what the last update left.
 */
package somo.phone.accelerometer;

import somo.common.ApplConfig;

/**
 * Cadence detector of one accelerometer axis. The axis value swings between valleys and peaks;
 * a turn counts only once the value has moved DELTA0 back from the extreme, so a swing smaller
 * than DELTA0 is never a stroke. Each peak is one stroke, and the time between two peaks gives
 * the cadence in strokes per minute, smoothed with CadenceCalculator.smoothRatio. Without a
 * stroke for 3 s the cadence and the delta fall to 0, so that Auto picks another axis.
 */
public class AxisCadence {

    private static final long IDLE_TIME = 3000;

    /**
     * This value is static, so setDELTA0 changes the threshold for every axis instance at its next
     * update.
     */
    private static float DELTA0 = 2.0f;

    private final String axis;

    /**
     * Starting in the rising state means the first movement is tracked towards a peak.
     */
    private boolean asc = true;
    private boolean started = false;
    private float min;
    private float max;
    private float minPrev;
    private float maxPrev;
    private float delta;
    private long lastStroke = -1;
    private float cadence;

    public AxisCadence(String axis) {
        this.axis = axis;
    }

    public static void setDELTA0(float delta0) {
        DELTA0 = delta0;
    }

    public void update(float value, long timestamp) {
        if (!started) {
            // The first sample seeds both extremes and the last valley, so the first peak's delta
            // is measured from it.
            min = max = minPrev = value;
            started = true;
        }
        if (asc) {
            if (value > max) {
                max = value;
            } else if (max - value >= DELTA0) {
                // a peak: the swing from the last valley is one stroke
                maxPrev = max;
                // Later peaks are confirmed only after a valley at least DELTA0 below them, so
                // only the first peak, measured from the seed value, can fall short and flip
                // direction without a stroke.
                delta = maxPrev - minPrev;
                if (delta >= DELTA0) {
                    stroke(timestamp);
                }
                asc = false;
                // The falling leg starts from this sample, not from the peak.
                min = value;
            }
        } else {
            if (value < min) {
                min = value;
            } else if (value - min >= DELTA0) {
                minPrev = min;
                asc = true;
                max = value;
            }
        }
        // This runs on every sample, so idleness is noticed only while samples keep arriving.
        // Setting lastStroke to -1 makes the next stroke start a new interval instead of measuring
        // from the old one.
        if (lastStroke >= 0 && timestamp - lastStroke > IDLE_TIME) {
            cadence = 0;
            delta = 0;
            lastStroke = -1;
        }
    }

    private void stroke(long timestamp) {
        // An equal or earlier timestamp only moves lastStroke, so the interval is never zero or
        // negative.
        if (lastStroke >= 0 && timestamp > lastStroke) {
            // For example, peaks 667 ms apart give 60000 / 667 ≈ 90 strokes per minute.
            final float current = 60000f / (timestamp - lastStroke);
            // A cadence of 0 (the first interval, or after idle) takes the new value unsmoothed.
            cadence = cadence == 0 ? current
                    : ApplConfig.smooth(current, cadence, CadenceCalculator.smoothRatio);
        }
        lastStroke = timestamp;
    }

    public float getCadence() {
        return cadence;
    }

    public float getDelta() {
        return delta;
    }

    public String getAxis() {
        return axis;
    }

    public float getMinPrev() {
        return minPrev;
    }

    public float getMaxPrev() {
        return maxPrev;
    }

    /**
     * 1 while strokes are being counted, 0 when the axis is idle.
     */
    public int getStatus() {
        return lastStroke >= 0 ? 1 : 0;
    }

    /**
     * 1 while the value rises towards a peak, 0 while it falls towards a valley.
     */
    public int isAsc() {
        return asc ? 1 : 0;
    }
}
