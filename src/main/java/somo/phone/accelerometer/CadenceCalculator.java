package somo.phone.accelerometer;

import somo.common.Protocol;

/**
 * Cadence calculator
 *
 */
public class CadenceCalculator {
    public static final byte AXIS_X = 0;

    public static final byte AXIS_Y = 1;

    public static final byte AXIS_Z = 2;

    public static final byte AXIS_AUTO = 3;

    static float smoothRatio = 0.2f;

    private static AxisCadence X = new AxisCadence("x");

    private static AxisCadence Y = new AxisCadence("y");

    private static AxisCadence Z = new AxisCadence("z");

    private static int cnt;

    // free fall detection
    private static float zeroG = 0.25f;    // adjustable cutoff, squared

    private static boolean calculateFall = false;

    private static FreeFallListener freeFallListener;

    private static float squareModule = 96.23f;  // squared module of all axes

    private static boolean freeFallMode = false; // if set to true, then free fall

    private static float maxGForce = 9.81f; // 1 g - maxGforce of a fall

    /**
     * Starts at 0 so the first sample taken while Protocol is started always becomes the peak.
     * resetGravity restores this state.
     */
    private static float maxGForce2 = 0; // g squared

    private static long freeFallTimestamp = 0; // timestamp when a free-fall started

    // G-cadence
    private static int sensorCadencePoints = 5;
    /**
     * Ring buffer of per-rotation cadences in rpm. Unfilled slots hold 0 and still count in the
     * average.
     */
    private static float sensorCadenceArray[] = new float[sensorCadencePoints];
    private static int sensorCadencePoint = 0;
    private static int idleTime = 0;

    private static byte prefAx = AXIS_Z; // preferred axis

    private static byte defaultAxis = AXIS_Z; // user-set default axis

    /**
     * Returns the prefered axis for cadence calculation
     */
    public static AxisCadence getPreferredAxis() {
        switch (prefAx) {
            case AXIS_X:
                return X;
            case AXIS_Y:
                return Y;
            case AXIS_Z:
                return Z;
        }
        // Reached only if prefAx holds a value other than X, Y or Z. Such a value falls back to X.
        return X;
    }

    public static void setAccelerometerRange(float range) {
        // DELTA0 is a quarter of the range magnitude and the sign is dropped, so a range of -8 or
        // 8 both give 2.0.
        AxisCadence.setDELTA0(Math.abs(range) / 4.0f);
    }

    /**
     * Updates value on each axix
     *
     * @param x     acceleration X
     * @param y     acceleration Y
     * @param z     acceleration Z
     * @param timestamp sample time in ms
     */
    public static void update(float x, float y, float z, long timestamp) {
        // update axis
        X.update(x, timestamp);
        Y.update(y, timestamp);
        Z.update(z, timestamp);

        // The preferred axis is re-picked every 100 samples, starting with the first call because
        // cnt starts at 0. The axis with the largest delta wins, and ties favour X, then Y.
        if (cnt % 100 == 0) {
            // update preffered axis
            float sx, sy, sz;
            sx = X.getDelta();
            sy = Y.getDelta();
            sz = Z.getDelta();
            if (sx >= sy && sx >= sz) {
                prefAx = AXIS_X;
            } else if (sy >= sx && sy >= sz) {
                prefAx = AXIS_Y;
            } else {
                prefAx = AXIS_Z;
            }
        }

        cnt++;

        // free fall detector
        if (calculateFall) {
            // Refreshed only while fall detection is on, so calculateAbsolute otherwise reports
            // the last value. The initial 96.23 is about 9.81 squared.
            squareModule = x * x + y * y + z * z;  // if x,y,z ~ 0, then module = 0
            // The peak is compared in squares to avoid a sqrt per sample, and it is tracked only
            // while Protocol is started.
            if (Protocol.isStarted() && squareModule > maxGForce2) { // maxGForce in not in free fall mode
                maxGForce2 = squareModule;
                maxGForce = (float) Math.sqrt(squareModule);
            }
            // zeroG modifyer to avoid glitches on bouns after fall
            if (squareModule <= zeroG) {
                if (!freeFallMode) {
                    // The start is reported once per fall. Further low samples do nothing until
                    // one rises above the threshold.
                    freeFallMode = true;
                    freeFallTimestamp = System.currentTimeMillis();
                    if (freeFallListener != null) {
                        freeFallListener.onFreeFallStarted(freeFallTimestamp);
                    }
                }
            } else {
                if (freeFallMode) {
                    freeFallMode = false;
                    // Fall time is added to Protocol only while it is started. The listener is
                    // notified either way.
                    if (Protocol.isStarted()) {
                        Protocol.incFreeFallTime(System.currentTimeMillis() - freeFallTimestamp);
                    }
                    if (freeFallListener != null) {
                        freeFallListener.onFreeFallFinished(System.currentTimeMillis());
                    }
                }
            }
        }

    }

    /**
     * Returns overall cadence in RPM
     *
     * @return Cadence in rpm
     */
    public static int getCadence() {
        // Cadence mode uses the user-set axis. Every other accelerometer mode uses the averaged
        // sensor cadence.
        return PowerCalculator.getAccelerometerMode() == PowerCalculator.ACC_MODE_CADENCE ? getCadence(defaultAxis) : getSensorCadence();
    }

    /**
     * Calculates average sensor cadence
     *
     * @return Cadence in rpm
     */
    public static int getSensorCadence() {
        float avg = 0.0f;
        for (int i = 0; i < sensorCadenceArray.length; i++) {
            avg += sensorCadenceArray[i];
        }
        // Mean over every slot, including unfilled zeros. With 5 slots and a single 90 rpm reading
        // this returns 18.
        return (int) (avg / sensorCadenceArray.length);
    }

    /**
     * Resets sensor cadence array
     *
     */
    public static void resetSensorCadence() {
        for (int i = 0; i < sensorCadenceArray.length; i++) {
            sensorCadenceArray[i] = 0.0f;
        }
        sensorCadencePoint = 0;
    }

    /**
     * A call with rotations stores 60000 / cadencePeriod into the oldest slot, so a period of 750
     * gives 80 rpm. Idle calls add avgTime to idleTime instead.
     */
    public static void updateSensorCadence(int rotations, long avgTime, int cadencePeriod) {
        if (rotations == 0) {
            idleTime += avgTime;
            // idleTime keeps growing after a clear, so every later idle call clears the buffer
            // again until a rotation arrives.
            if (idleTime > 3000) { // reset sensor cadence array after 3 secs of idle
                resetSensorCadence();
            }
        } else {
            idleTime = 0;
            // The modulo keeps the index in range after setSensorCadencePoints changes the array
            // size.
            sensorCadenceArray[sensorCadencePoint % sensorCadenceArray.length] = 60000f / cadencePeriod;
            sensorCadencePoint++;
        }
    }

    /**
     * Returns overall cadence in RPM
     *
     * @return Cadence in rpm
     */
    public static int getCadence(int ax) {
        switch (ax) {
            case AXIS_X:
                return (int) X.getCadence();
            case AXIS_Y:
                return (int) Y.getCadence();
            case AXIS_Z:
                return (int) Z.getCadence();
            case AXIS_AUTO:
                return (int) getPreferredAxis().getCadence();
        }
        return (int) X.getCadence();
    }

    /**
     * Resets profile
     */
    static void reset() {
        // Fresh axis trackers, and cnt = 0 makes the next update re-pick the preferred axis.
        // Fall-detection and sensor-cadence state are kept.
        X = new AxisCadence("x");
        Y = new AxisCadence("y");
        Z = new AxisCadence("z");
        cnt = 0;
    }

    public static float getSmoothRatio() {
        return smoothRatio;
    }

    public static void setSmoothRatio(float w) {
        smoothRatio = w;
    }

    /**
     * Returns user-set default cadence axis
     * @return prefered axis
     */
    public static byte getDefaultAxis() {
        return defaultAxis;
    }

    public static void setDefaultAxis(byte aDefaultAxis) {
        defaultAxis = aDefaultAxis;
    }

    public static float calculateAbsolute() {
        return (float) Math.sqrt(squareModule);
    }

    public static float getZeroG() {
        return (float) Math.sqrt(zeroG);
    }

    public static void setZeroG(float aZeroG) {
        // Stored squared so update can compare against the squared module. getZeroG takes the root
        // to hand back the value as set.
        zeroG = aZeroG * aZeroG;
    }

    public static boolean isCalculateFall() {
        return calculateFall;
    }

    public static void setCalculateFall(boolean aCalculateFall) {
        calculateFall = aCalculateFall;
    }

    public static void registerFreeFallListener(FreeFallListener aFreeFallListener) {
        freeFallListener = aFreeFallListener;
    }

    public static void unregisterFreeFallListener() {
        freeFallListener = null;
    }

    public static float getMaxGForce() {
        return maxGForce;
    }

    public static void resetGravity() {
        // The displayed peak returns to 1 g. The squared peak goes to 0 so the next sample
        // replaces it.
        maxGForce = 9.81f;
        maxGForce2 = 0;
    }

    public static boolean isFreeFall() {
        return freeFallMode;
    }

    public static int getSensorCadencePoints() {
        return sensorCadencePoints;
    }

    public static void setSensorCadencePoints(int aSensorCadencePoints) {
        if (sensorCadencePoints != aSensorCadencePoints) {
            // A new array is made only when the size changes, which drops stored readings. The
            // write index is kept and is wrapped by the modulo.
            sensorCadenceArray = new float[aSensorCadencePoints];
        }
        sensorCadencePoints = aSensorCadencePoints;
    }

}
