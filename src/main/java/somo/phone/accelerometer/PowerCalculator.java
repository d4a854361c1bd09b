package somo.phone.accelerometer;

import somo.common.Protocol;

/***
 * Calculated module
 */
public class PowerCalculator {

    public static final byte ACCELEROMETER_CORRECTION_NONE = 0;
    /**
     * Selects which correction branch Level.getSinQ uses.
     */
    public static final byte ACCELEROMETER_CORRECTION_PHONE = 1;
    public static final byte ACCELEROMETER_CORRECTION_SENSOR = 2;

    public static final byte ACC_MODE_OFF = 0;
    public static final byte ACC_MODE_POWER = 1;
    public static final byte ACC_MODE_CADENCE = 2;

    /**
     * Also used by Level as the divisor for avgAccel in sensor correction mode.
     */
    public static double g = 9.8; // gravity const

    private static byte mode = ACCELEROMETER_CORRECTION_NONE;
    private static boolean includeGradeInPower = true;

    // Default model params
    private static float Mc = 70; // Cyclist mass, kg
    private static float Mv = 9; // Vehicle mass, kg
    public static boolean calFr = false; // Calibrate Friction
    public static double Ar = 0.0; // Friction coefficient

    private static double summAr = 0;
    private static double calCnt = 1;

    private static byte accelerometerMode = ACC_MODE_POWER;
    private static double smoothedAcceleration = 0; // smoothed acceleration
    private static double smoothedVelocity = 0; // smoothed velocity
    private static double smoothFactor = 1; // weight for new values
    private static int gradeDelay = 4000;

    private static double gradeInputFactor = 1.0;
    private static double gradeSensorFactor = 1.0; // sensor grade weight factor

    private static float gradeCutoff = 0.01f;     // cutoff of value, that is assumed to be a zero-grade

    /**
     * The setters for these sizes do not resize the arrays. Only resetAverageArrays does.
     */
    private static byte powerAvgPoints = 3;     // number of points in array for power averaging
    private static byte gradeAvgPoints = 3;     // number of points in array for grade averaging

    private static double aSin[] = new double[gradeAvgPoints];
    private static double aPow[] = new double[powerAvgPoints];

    private static byte powerSlider = 0;               // sliding window position for power array
    private static byte gradeSlider = 0;               // sliding window position for grade array

    /**
     * Read by Level.getSinQ in sensor correction mode.
     */
    public static double avgAccel = 0.0;

    private static boolean log = true;

    private static double prevSinQ = 0.0;
    private static double prevPower = 0;

    private static boolean updated = false;     // indicator of at least one update

    /**
     * Resets average arrayList. It should be called after gradeAvgPointsChanges
     */
    public static void resetAverageArrays() {

        // Sizes are clamped to at least 1 so avg never divides by a zero length. After this, the
        // ternaries below always take their first branch.
        if (gradeAvgPoints < 1) {
            gradeAvgPoints = 1;
        }
        if (powerAvgPoints < 1) {
            powerAvgPoints = 1;
        }
        aSin = new double[(gradeAvgPoints > 0) ? gradeAvgPoints : (byte) 1];
        aPow = new double[(powerAvgPoints > 0) ? powerAvgPoints : (byte) 1];
        powerSlider = 0;
        gradeSlider = 0;
    }

    // averaging using summ method
    private static double avg(double[] arr) {
        double summ = 0.0;
        for (int i = 0; i < arr.length; i++) {
            summ += arr[i];
        }
        // Mean over the whole window, including slots not yet written since a reset, which hold 0.
        return summ / arr.length;
    }

    /**
     * Updates all calculations
     */
    public static void update() {

        // update avgPower
        double P  = (ma() + Fg() + Fr()) * Protocol.getVelocitySI();
        // Fg above averages aSin before this update's grade is stored, so power uses the grade
        // from the previous window. The sliders advance before writing, so they point at the
        // newest sample for getInstantSin and getInstantPower.
        powerSlider++;
        if (powerSlider >= aPow.length) {
            powerSlider = 0;
        }
        gradeSlider++;
        if (gradeSlider >= aSin.length) {
            gradeSlider = 0;
        }

        aSin[gradeSlider] = Level.getSinQ();
        aPow[powerSlider] = P;
        updated = true;
    }

    /**
     * Checks if pover and grade were updated
     */
    public static boolean isUpdated() {
        // Read-and-clear: this returns true once after any number of updates.
        if (updated) {
            updated = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Power, W
     */
    public static int getPower() {
        // Power is 0 whenever Protocol reports a small velocity, and negative averages are
        // reported as 0.
        if (Protocol.isVinfsmall()) {
            return 0;
        } else {
            int P = (int) avg(aPow);
            return P < 0 ? 0 : P;
        }
    }

    /**
     * Grade, i.e. sinus function
     * @param cut determines wether average value should be cut
     */
    public static double getSin(boolean cut) {
        // With cut, averages strictly inside plus or minus gradeCutoff become 0. With a cutoff of
        // 0.01, 0.005 becomes 0 and 0.01 is kept.
        double sin = avg(aSin);       // average sin
        // cut grade
        return cut && (sin < gradeCutoff && sin > -gradeCutoff) ? 0.0 : sin;
    }

    /**
     * Latest grade value
     * @return sin
     */
    public static double getInstantSin() {
        return aSin[gradeSlider];
    }

    /**
     * Latest power value
     * @return P
     */
    public static double getInstantPower() {
        return aPow[powerSlider];
    }

    /**
     * Grade in % grade
     * @return grade
     */
    public static int getGrade() {
        double sin = getSin(false);
        // Percent grade is 100 * tan, rounded half up, so sin 0.1 gives 10.05, reported as 10. A
        // sine beyond plus or minus 0.9 is reported as plus or minus 100.
        return (sin > 0.9 || sin < -0.9) ?
                (sin > 0.0 ? 100 : -100) :
                (int) Math.floor((100 * sin) / Math.sqrt(1 - sin * sin) + 0.5);
    }

    /**
     * m * a
     */
    public static double ma() {
        return (getMc() + getMv()) * smoothedAcceleration;
    }

    /**
     * Fg = (Mb + Mv)  * g * sin(Q)
     */
    public static double Fg() {
        // Zero when the accelerometer is off or grade is excluded. With 79 kg, g 9.8 and a sine of
        // 0.05, this gives about 38.7 N times gradeInputFactor.
        return accelerometerMode == ACC_MODE_OFF || !isIncludeGradeInPower()
                ? 0
                : gradeInputFactor * (getMc() + getMv()) * g * getSin(true);
    }

    /**
     * Fr = Ar * v
     * @return Resisting force
     */
    public static double Fr() {
        return -Ar * smoothedVelocity;
    }

    /**
     * Accumulates acceleration/velocity samples for friction calibration
     */
    public static void tuneAr() {
        if (calFr) {
            // Adds one a / v sample per call while calibrating. stopCalFr divides the sum by
            // calCnt.
            summAr += (Protocol.getAcceleration() / Protocol.getVelocity());
            calCnt++;
        }
    }

    /**
     * Starts friction calibration
     */
    public static void startCalFr() {
        summAr = 0;
        // calCnt starts at 0 here, so it equals the number of samples taken. cancelCalFr leaves it
        // at 1 instead.
        calCnt = 0;
        calFr = true;
    }

    /**
     * Stops calibration, calculates Ar (friction coeff)
     */
    public static void stopCalFr() {
        if (calFr) {
            calFr = false;
            // Ar is total mass times the mean of a / v. With 79 kg and a mean of 0.01, Ar is 0.79.
            // Without any sample Ar keeps its value.
            if (calCnt > 0)
                Ar = (getMc() + getMv()) * summAr / calCnt;
        }
    }

    /**
     * Stops calibration paying no attention to data collected
     */
    public static void cancelCalFr() {
        calFr = false;
        summAr = 0;
        calCnt = 1;
    }

    /**
     * Toggles calibration
     */
    public static void toggleCalFr() {
        if (calFr) {
            stopCalFr();
        } else {
            startCalFr();
        }
    }

    public static byte getAccelerometerMode() {
        return accelerometerMode;
    }

    public static void setAccelerometerMode(byte aAccelerometer) {
        accelerometerMode = aAccelerometer;
    }

    public static byte getMode() {
        return mode;
    }

    public static void setMode(byte aMode) {
        mode = aMode;
    }

    public static float getMc() {
        return Mc;
    }

    public static void setMc(float aMc) {
        Mc = aMc;
    }

    public static float getMv() {
        return Mv;
    }

    public static void setMv(float aMv) {
        Mv = aMv;
    }

    public static void smoothAcceleration(double a) {
        // Exponential smoothing. The default factor 1 keeps only the newest value, while 0.25
        // gives 0.25 * new + 0.75 * old.
        smoothedAcceleration = smoothFactor * a + (1 - smoothFactor) * smoothedAcceleration;
    }

    public static void smoothVelocity(double v) {
        smoothedVelocity = smoothFactor * v + (1 - smoothFactor) * smoothedVelocity;
    }

    public static void setSmoothedAcceleration(double a) {
        smoothedAcceleration = a;
    }

    public static double getSmoothedAcceleration() {
        return smoothedAcceleration;
    }

    public static double getSmoothedVelocity() {
        return smoothedVelocity;
    }

    public static void setSmoothedVelocity(double aSmoothedVelocity) {
        smoothedVelocity = aSmoothedVelocity;
    }

    public static double getSmoothFactor() {
        return smoothFactor;
    }

    public static void setSmoothFactor(double aSmoothFactor) {
        smoothFactor = aSmoothFactor;
    }

    public static int getGradeDelay() {
        return gradeDelay;
    }

    public static void setGradeDelay(int aGradeDelay) {
        gradeDelay = aGradeDelay;
    }

    public static double getGradeInputFactor() {
        return gradeInputFactor;
    }

    public static void setGradeInputFactor(double aGradeFactor) {
        gradeInputFactor = aGradeFactor;
    }

    public static double getAr() {
        return Ar;
    }

    public static void setAr(double aAr) {
        Ar = aAr;
    }

    public static double getGradeSensorFactor() {
        return gradeSensorFactor;
    }

    public static void setGradeSensorFactor(double aGradeSensorFactor) {
        gradeSensorFactor = aGradeSensorFactor;
    }

    public static boolean isLog() {
        return log;
    }

    public static void setLog(boolean aLog) {
        log = aLog;
    }

    public static float getGradeCutoff() {
        return gradeCutoff;
    }

    public static void setGradeCutoff(float aGradeCutoff) {
        gradeCutoff = aGradeCutoff;
    }

    public static byte getPowerAvgPoints() {
        return powerAvgPoints;
    }

    public static void setPowerAvgPoints(byte aPowerAvgPoints) {
        // Takes effect only after resetAverageArrays.
        powerAvgPoints = aPowerAvgPoints;
    }

    public static byte getGradeAvgPoints() {
        return gradeAvgPoints;
    }

    public static void setGradeAvgPoints(byte aGradeAvgPoints) {
        // Takes effect only after resetAverageArrays.
        gradeAvgPoints = aGradeAvgPoints;
    }

    public static boolean isIncludeGradeInPower() {
        return includeGradeInPower;
    }

    public static void setIncludeGradeInPower(boolean aIncludeGradeInPower) {
        includeGradeInPower = aIncludeGradeInPower;
    }
}
