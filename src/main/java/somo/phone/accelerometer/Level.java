package somo.phone.accelerometer;

/**
 * Grade class for accelerometers
 *
 *
 **/
public class Level {
    public static final int APPROX_DIFF = 0x01;
    public static final int APPROX_PLANE = 0x02;
    public static final int APPROX_PYTH = 0x03;
    public static final int APPROX_PLANE_ABS = 0x04;
    public static final int APPROX_DEFAULT = APPROX_PLANE_ABS;

    public static double x0 = 0.0;                 // calibration on x-axis
    public static double y0 = 0.0;                  // calibration on y-axis
    public static double z0 = 0.0;                  // calibration on z-axis
    public static double g0 = 0.0;                  // g vector length
    public static double g0yz = 0.0;                // yz projection of g vector length
    public static double x = 0.0;                   // x-axis
    public static double y = 0.0;                   // y-axis
    public static double z = 0.0;                   // z-axis
    public static double g = 0.0;                   // g vector
    public static double gyz = 0.0;                 // yz projection of g
    private static double errorY = 0.0;
    private static float driftImpact = 1f;          // impact of G drift on grade calculation
    private static float accelerationFixWeight = 1f;
    private static boolean calibrated = false;
    private static double cosQ0 = 0.0;

    public static void calc_g() {
        g = Math.sqrt(x * x + y * y + z * z);
        gyz = Math.sqrt(y * y + z * z);
    }

    public static void calc_g0() {
        g0 = Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);
        g0yz = Math.sqrt(y0 * y0 + z0 * z0);
    }

    public static void setZeroLevel(double xZeroLevel, double yZeroLevel, double zZeroLevel) {
        x0 = xZeroLevel;
        y0 = yZeroLevel;
        z0 = zZeroLevel;

        calc_g0();

        // Needs a nonzero calibration vector. With g0 = 0 this ratio is not a number.
        double sinQ0 = y0 / g0;
        cosQ0 = Math.sqrt(1.0 - sinQ0 * sinQ0);

        // Until this is set, a_y and getSinQ return 0.
        calibrated = true;
    }

    public static void setLevel(double xLevel, double yLevel, double zLevel) {
        x = xLevel;
        y = yLevel;
        z = zLevel;

        calc_g();
    }

    /**
     * Projection of G vector on y axis
     *
     * @param approx Approximation
     * @return G(y)
     */
    public static double a_y(int approx) {
        if (!isCalibrated()) {
            return 0;
        } else {
            // Any other value, APPROX_PLANE_ABS included, reaches the last return.
            if (approx == APPROX_DIFF) {
                double r = z * z / z0 / z0;
                // r is a ratio of squares, so only r > 1 can trigger this. It yields 0 instead of
                // the root of a negative.
                return (r > 1.0 || r < -1.0) ? 0 : Math.sqrt(1.0 - r);
            } else if (approx == APPROX_PLANE) {
                return (y * z0 - z * y0) / g0;
            } else if (approx == APPROX_PYTH) {
                double sinQ = y / g;
                return (y * cosQ0 * g0 / g - y0 * Math.sqrt(1.0 - sinQ * sinQ));
            }


            // With calibration (0, 0, 9.8) and a reading y = 1.7, z = 9.65, this gives 1.7.
            // Callers divide by gyz (about 9.8), giving a sine of about 0.173.
            return  (y * z0 - z * y0)/g0yz;  // scalar production of 2 vectors
        }
    }

    /**
     * Y-projection of G in abs approximation
     * @return Y-projection of G
     */
    public static double getPlaneAbsIdleSin() {
        double ay = a_y(APPROX_PLANE_ABS);
        // gyz comes from the latest setLevel call.
        return ay / gyz;
    }

    /**
     * Grade calculation function. 1 is the steepest up grade possible, -1 is the steepest down grade
     *
     * @return sinus of the grade angle
     */
    public static double getSinQ(int approx) {
        double sin;
        if (!isCalibrated()) {
            return 0;
        }

        // Sensor mode removes the share of the y reading explained by forward acceleration,
        // avgAccel / g, weighted by g0yz and the grade sensor factor.
        if (PowerCalculator.getMode() == PowerCalculator.ACCELEROMETER_CORRECTION_SENSOR) {
            double SinQXY = PowerCalculator.avgAccel / PowerCalculator.g;       // sinus of projection of accel on XY
            double SinQZ = g0yz * PowerCalculator.getGradeSensorFactor();       // sinus on Z
            double a = a_y(approx);                                    // G(y)
            sin = (a - SinQZ * SinQXY) / gyz;
        } else if (PowerCalculator.getMode() == PowerCalculator.ACCELEROMETER_CORRECTION_PHONE) {
            double gyzr = Math.abs(y - y0);

                // A yz length within errorY of the calibrated length, after dividing by
                // driftImpact, counts as steady. Outside that band, dg is treated as acceleration.
                if (gyz / driftImpact > g0yz + errorY || gyz / driftImpact < g0yz - errorY) { // outside idle G range
                    double dg = gyz - g0yz; // acceleration value
                    // The plain estimate is scaled by (gyzr - fix) / gyzr. For example, gyzr 1.0
                    // and fix 0.4 keep 60 percent of it. If fix exceeds the y change, the grade is
                    // zeroed.
                    if (gyzr > dg + errorY && dg > 0) {
                        double fix = accelerationFixWeight * (dg + errorY); // cutoff
                        if (fix > gyzr){
                            sin = 0;
                        } else {
                            sin = (gyzr - fix)/gyzr * (y * z0 - z * y0) / g0yz / gyz;
                        }
                    } else if (gyzr > -(dg - errorY) && dg < 0) {
                        double fix = -accelerationFixWeight * (dg - errorY); // cutoff
                        if (fix > gyzr){
                            sin = 0;
                        } else {
                            sin = (gyzr - fix)/gyzr * (y * z0 - z * y0) / g0yz / gyz;
                        }

                    } else {
                        sin = 0;
                    }
                } else {           // inside idle G range
                    sin = (y * z0 - z * y0) / g0yz / gyz;
                }

            
        } else {
            if (approx == APPROX_PLANE_ABS) {
                sin = a_y(approx) / gyz;
            } else {
                sin = a_y(approx);
            }
        }
        // Clamped to [-1, 1] so callers always get a valid sine.
        if (sin > 1.0) {
            sin = 1.0;
        }
        if (sin < -1.0) {
            sin = -1.0;
        }
        return sin;
    }

    public static double getSinQ() {
        return getSinQ(APPROX_DEFAULT);
    }

    public static boolean isCalibrated() {
        return calibrated;
    }

    public static void setCalibrated(boolean aCalibrated) {
        calibrated = aCalibrated;
    }

    public static double getErrorY() {
        return errorY;
    }

    public static void setErrorY(double aErrorY) {
        errorY = aErrorY;
    }

    public static float getAccelerationFixWeight() {
        return accelerationFixWeight;
    }

    public static void setAccelerationFixWeight(float aAccelerationFixWeight) {
        accelerationFixWeight = aAccelerationFixWeight;
    }

    public static float getDriftImpact() {
        return driftImpact;
    }

    public static void setDriftImpact(float aDriftImpact) {
        driftImpact = aDriftImpact;
    }
}
