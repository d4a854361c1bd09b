/*
 * Holds the application's settings in static fields, each with a default, getter and setter, so
 * any setter changes what every later reader and formatter sees. The unit helpers and the
 * distance, speed, odometer and time formatters read the current measuring unit and end in
 * formatFloat, which rounds through round before padding the string. The battery helpers turn
 * Protocol.getVoltage() into a percentage, a lifetime estimate and a low-battery voltage, using
 * the capacity and consumption-rate settings. masterReset restores only part of the settings;
 * fields it does not touch keep their current values.
 */
package somo.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import somo.common.sound.CadenceCondition;
import somo.common.sound.CoastingData;
import somo.phone.core.HardwareProfile;
import somo.phone.lbs.SmoothBufferSizeListener;

/**
 * Application wide configuration data, held in static fields.
 */
public class ApplConfig {

    public static final int DEFAULT_VOLTAGE_REQUEST_TIME = 300000;

    public static final int DEFAULT_NO_RESPONSE_TIME = 1000;

    public static final int DEFAULT_Vc1 = 10;

    public static final int DEFAULT_Vc3 = 30;

    public static final int DEFAULT_Vc2 = 20;

    public static final float DEFAULT_A0 = 1.5f;

    public final static int DEFAULT_T0 = 10000;

    public final static float DEFAULT_V0 = 2f;

    public final static float DEFAULT_Astp = -1.9f;

    public final static float DEFAULT_VO_PREC = 0.1f;

    public final static float DEFAULT_VC_PREC = 0.2f;

    public final static int DEFAULT_WHEEL_FACTOR = 700;

    private static float V0 = DEFAULT_V0;

    private static float V0prec = DEFAULT_VO_PREC;

    private static float Vcprec = DEFAULT_VC_PREC;

    private static float A0 = DEFAULT_A0;

    private static int T0 = DEFAULT_T0;

    /**
     * setAstp stores only zero or negative values here, matching the negative default.
     */
    private static float Astp = DEFAULT_Astp;

    private static int protocolVersion = 3;

    private static CoastingData coastingData = CoastingData.getDefaultInstance();

    private static CadenceCondition cadenceCondition = CadenceCondition.getDefaultInstance();

    public static final byte MEASURING_UNIT_METRIC = 0;

    public static final byte MEASURING_UNIT_US = 1;

    /**
     * Read by every conversion and formatting helper below; it starts as US units, not metric, and
     * masterReset returns it to US.
     */
    private static byte measuringUnit = MEASURING_UNIT_US;

    /**
     * setWheelFactor never stores 0; a 0 argument becomes -1.
     */
    private static int wheelFactor = DEFAULT_WHEEL_FACTOR;

    private static float calibrationDistance = 10.97f;

    private static int updateDelay = 250;

    /**
     * Public and read or written directly, not through accessors; masterReset puts it back to 0.5.
     */
    public static float smoothAccWeight = 0.5f;

    /**
     * The sound flags and repeat counts are volatile, so a write from one thread is visible to
     * other threads' next read; the other static fields have no such guarantee.
     */
    private static volatile boolean soundsOn = true;
    
    private static volatile boolean soundsCadenceOn = true;
    
    private static volatile boolean soundsSpeedOn = true;
    
    private static volatile int repeatCadence = 10;
    
    private static volatile int repeatSpeed = 12;
    
    private static byte resolution = 0;

    /**
     * Null until setDataFolder is called; masterReset sets it back to null.
     */
    private static String dataFolder = null;

    private static boolean dataFolderAsked = false;
    
    private static String soundFolder = null;
    
    private static boolean logOn = true;

    private static boolean accelerometerLogOn = false;
    
    public static final byte SPORT_BIKING = 0;

    public static final byte SPORT_DOWNHILL_SKIING = 1;

    public static final byte SPORT_SNOWBOARDING = 2;

    public static final byte SPORT_X_SKIING = 3;

    public static final byte SPORT_TRAIL_RUNNING = 4;

    public static final byte SPORT_ROAD_CYCLING = 5;
    
    private static byte sport = SPORT_ROAD_CYCLING;
    
    private static boolean externalSounds = false;
    
    private static boolean termsAccepted = false;
    
    private static int noResponseTime = DEFAULT_NO_RESPONSE_TIME;
    
    private static int voltageRequestTime = DEFAULT_VOLTAGE_REQUEST_TIME;
    
    private static int batteryCapacity = 130; 
    
    private static int consumptionRate = 32;
    
    private static int lowBatteryVoltage = 3500;
    
    private static int lowBatteryTime = 20;
    
    /**
     * Null until setHardwareProfile is first called, so getHardwareProfile can return null before
     * that.
     */
    private static HardwareProfile hardwareProfile;
    
    public static final byte SPEED_SOURCE_NONE = 0;
    
    public static final byte SPEED_SOURCE_SENSOR = 1;
    
    public static final byte SPEED_SOURCE_GPS = 2;

    private static byte speedSource = SPEED_SOURCE_SENSOR;
    
    private static boolean tracking = true;

    private static byte colorScheme = 0;
    
    private static boolean dimming = false;
    
    /**
     * Only one listener is held; setVSmooth notifies it whenever the smoothing size is set.
     */
    private static SmoothBufferSizeListener speedBufferSizeListener;
    
    private static int VSmooth = 1;
    
    public static final byte DELAYED_START_IMMEDIATELY = 0;
    
    public static final byte DELAYED_START_PEDAL = 1;
    
    public static final byte DELAYED_START_V0 = 2;
    
    private static byte delayedStart = DELAYED_START_PEDAL;
    
    public static final byte TAP_MODE_NORMAL = 0;
    
    public static final byte TAP_MODE_START_STOP = 1;
    
    public static final byte TAP_MODE_LAP = 2;
    
    private static byte tapMode = TAP_MODE_LAP;
    
    public static final byte STOP_MODE_BUTTON = 0;
    
    public static final byte STOP_MODE_Astp = 1;
    
    private static byte stopMode = STOP_MODE_Astp;
    
    /**
     * These constants are int, but the field and setAccelerometerSmoothMethod use byte, so passing
     * one to the setter needs a cast to byte; the field initializer compiles only because a
     * constant int that fits is narrowed in an assignment.
     */
    public static final int ACCELEROMETER_SMOOTH_METHOD_SYNC_VC = 0;
    
    public static final int ACCELEROMETER_SMOOTH_METHOD_ARRAY = 1;
    
    public static final int ACCELEROMETER_SMOOTH_METHOD_WEIGHTS = 2;
    
    private static byte accelerometerSmoothMethod = ACCELEROMETER_SMOOTH_METHOD_SYNC_VC;
    
    private static int accelerometerSmoothLength = 10;

    /**
     * Holds miles per kilometre: multiplying kilometres by it gives miles, and dividing miles by
     * it gives kilometres.
     */
    public static final float KM_IN_MILE = 0.62137f;
    
    /**
     * Holds kilograms per pound, so pounds times this value gives kilograms.
     */
    public static final float KG_IN_LBS = 0.4536f;
    
    public static final float FT_IN_MILE = 5280f;
    
    /**
     * Together with BATTERY_FULL_CHARGE_VOLTAGE this marks the 0 and 100 percent points of the
     * linear scale in getBatteryStatus, in whatever unit Protocol.getVoltage() reports.
     */
    public static final int BATTERY_CUTOFF_VOLTAGE = 3300;
    
    public static final int BATTERY_FULL_CHARGE_VOLTAGE = 4200;

    public static boolean isTermsAccepted() {
        return termsAccepted;
    }

    /**
     * A second call replaces the earlier listener, and passing null stops notifications from
     * setVSmooth.
     */
    public static void setSpeedBufferSizeListener(SmoothBufferSizeListener l) {
        speedBufferSizeListener = l;
    }
    
    public static void setTermsAccepted(boolean termsAccepted) {
        ApplConfig.termsAccepted = termsAccepted;
    }

    /**
     * Restores the precision, speed, acceleration, coasting, unit, timing and folder fields to
     * their defaults. Sounds and logging end up off, although their initial values are true.
     * Sport, tap, stop and start modes, speed source, cadence condition, battery settings and
     * VSmooth are not touched.
     */
    public static void masterReset() {
        V0 = DEFAULT_V0;
        V0prec = DEFAULT_VO_PREC;
        Vcprec = DEFAULT_VC_PREC;
        A0 = DEFAULT_A0;
        T0 = DEFAULT_T0;
        Astp = DEFAULT_Astp;
        coastingData = CoastingData.getDefaultInstance();
        measuringUnit = MEASURING_UNIT_US;
        wheelFactor = DEFAULT_WHEEL_FACTOR;
        calibrationDistance = 10.97f;
        updateDelay = 250;
        smoothAccWeight = 0.5f;
        soundsOn = false;
        resolution = 0;
        dataFolder = null;
        logOn = false;
        externalSounds = false;
        noResponseTime = DEFAULT_NO_RESPONSE_TIME;
        voltageRequestTime = DEFAULT_VOLTAGE_REQUEST_TIME;
    }
    
    /**
     * Weighted blend of a new sample into a running value: weight 1 returns newval and weight 0
     * returns oldval. For example, smooth(10, 20, 0.25) = 2.5 + 15 = 17.5.
     */
    public final static double smooth(double newval, double oldval, double weight) {
        return weight * newval + (1.0f - weight) * oldval;
    }

    /**
     * Same blend in float arithmetic, for callers that keep float state.
     */
    public final static float smooth(float newval, float oldval, float weight) {
        return weight * newval + (1.0f - weight) * oldval;
    }

    public static float getV0() {
        return V0;
    }

    public static float getA0() {
        return A0;
    }

    public static int getT0() {
        return T0;
    }

    public static float getAstp() {
        return Astp;
    }

    public static void setV0(float aV0) {
        V0 = aV0;
    }

    public static void setA0(float aA0) {
        A0 = aA0;
    }

    public static void setT0(int aT0) {
        T0 = aT0;
    }

    /**
     * Positive input is negated, so a caller may pass either the magnitude or the signed value:
     * 1.9 and -1.9 both store -1.9.
     */
    public static void setAstp(float aAstp) {
        if (aAstp > 0) {
            Astp = -aAstp;
        } else {
            Astp = aAstp;
        }
    }

    /**
     *
     * @param v float distance in metric unit (km)
     * @return the distance in US unit (mile) or metric (km) depending on
     * current scheme
     */
    public final static float metricToUserUnit(final float v) {
        // In US mode the value is multiplied by miles per kilometre: 10 km becomes 6.2137 miles.
        return (measuringUnit == MEASURING_UNIT_METRIC) ? v : KM_IN_MILE * v;
    }

    /**
     *
     * @param v float distance in US unit (mile) or metric (km) depending on
     * current scheme
     * @return the distance in kilometer (km)
     */
    public final static float userUnitToMetric(final float v) {
        // Inverse of metricToUserUnit: in US mode 6.2137 miles divided by 0.62137 gives back about
        // 10 km.
        return (measuringUnit == MEASURING_UNIT_METRIC) ? v : (v / KM_IN_MILE);
    }

    /**
     *
     * @param kg float weight in kg
     * @return float returns US unit (lbs) or metric (kg) depending on
     * current scheme
     */
    public final static float kgToUserWeight(final float kg) {
        // In US mode kilograms are divided by kilograms per pound: 10 kg becomes about 22.05 lbs.
        return (measuringUnit == MEASURING_UNIT_METRIC) ? kg : (kg / KG_IN_LBS);
    }

    /**
     *
     * @param lbs float weight in US unit (lbs) or metric (kg) depending on
     * current scheme
     * @return float weight in kilogram
     */
    public final static float userWeightToKg(final float lbs) {
        // In US mode pounds are multiplied by kilograms per pound: 22.05 lbs becomes about 10 kg.
        return (measuringUnit == MEASURING_UNIT_METRIC) ? lbs : (lbs * KG_IN_LBS);
    }   

    /**
     *
     * @param t long time in milliseconds
     * @return String in the form of HH:mm:ss.S, e.g. 10:05:30.4
     */
    public final static String formatTime(final long t) {
        // Zero and negative durations return the all-zero string without touching the calendar.
        if (t <= 0) {
            return "00:00:00.0";
        }
        Date d = new Date(t);
        // A GMT calendar reads minutes and seconds from the epoch offset, so the local time zone
        // does not shift the fields.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);

        // Hours are counted from the total milliseconds, not from the calendar, so durations past
        // a day keep counting: 90000000 ms gives "25", while the calendar minute and second fields
        // are both 0, giving "25:00:00.0".
        String h = String.valueOf(t / 3600000);
        String m = String.valueOf(c.get(Calendar.MINUTE));
        String s = String.valueOf(c.get(Calendar.SECOND));

        if (h.length() < 2) {
            h = "0" + h;
        }
        if (m.length() < 2) {
            m = "0" + m;
        }
        if (s.length() < 2) {
            s = "0" + s;
        }
        // Tenths come from integer division of the millisecond field, which already truncates
        // before Math.floor: 450 ms gives "4", with no padding.
        return h + ":" + m + ":" + s + "." + (String.valueOf((int) Math
                .floor(c.get(Calendar.MILLISECOND) / 100)));

    }

    /**
     *
     * @param v float which is going to be formatted
     * @return A float formatted with one decimal place, such as 0.1 or 2.5.
     */
    public final static String formatFloat(float v) {
        // Shorthand for one decimal place with zero padding, so 2 becomes "2.0".
        return formatFloat(v, 1, true);
    }

    /**
     * Takes up to p digits after the dot in String.valueOf(v), truncating rather than rounding:
     * 2.567f with p=2 gives "56", 2.5f with p=3 gives "5", and a string without a dot gives "0".
     */
    public final static String getFractionPart(float v, final int p) {
        final String fraction;        
        final String val = String.valueOf(v);
        final int dotPos = val.indexOf(".");
        if (dotPos < 0) {
            fraction = "0";
        } else if (val.length() <= (dotPos + p + 1)) {
            fraction = val.substring(dotPos + 1, val.length());
        } else {
            fraction = val.substring(dotPos + 1, dotPos + p + 1);
        }
        return fraction;
    } 

    /**
     *
     * @param v float which is going to be formatted
     * @param precision The number of decimal points in the result.
     * @param fillup If false, then trailing zeros in the result are omitted.
     * @return String
     */
    public final static String formatFloat(float v, int precision, boolean fillup) {
        // The value is rounded first, so the digits shown are the rounded ones, then the branches
        // pick the string form.
        final double d = round(v, precision);
        final String val;
        if (precision <= 0) {
            // Precision 0 or less drops the fraction by an int cast of the already rounded value:
            // 2.6 rounds to 3 and prints "3".
            val = String.valueOf((int) d);
        } else if (!fillup) {
            // Without fillup the rounded double's own string is returned, so 2.5 with precision 3
            // stays "2.5".
            val = String.valueOf(d);
        } else {
            final String strVal = String.valueOf(d);
            final StringBuffer sb = new StringBuffer(strVal);
            int dotPos = strVal.indexOf(".");
            // If the text has no dot, one is appended and the dot position is set to the old end,
            // so all precision digits are then added as zeros.
            if (dotPos < 0) {
                sb.append(".");
                dotPos = strVal.length();
            }
            // Counts the digits after the dot and pads to precision: "2.5" with precision 3 has 1
            // digit, so 2 zeros are appended, giving "2.500".
            int missingPositions = precision - (strVal.length() - dotPos - 1);
            while (missingPositions > 0) {
                sb.append("0");
                missingPositions--;
            }

            val = sb.toString();
        }
        return val;
    }
    
    /**
     * Indexed by precision, so only precisions 0 to 4 are rounded; 5 or more returns the value
     * unchanged.
     */
    private static int[] powersOfTen = {1, 10, 100, 1000, 10000}; // higher precisions are returned unrounded
    
    /**
     * Rounds half up by adding 0.5 and taking the floor. round(1.25, 1) scales to 12.5, floors
     * 13.0 and returns 1.3; round(-1.25, 1) gives -12.5 + 0.5 = -12 and returns -1.2.
     */
    protected static double round(double x, int precision) {
        // Zero is returned as is, so a signed zero keeps its sign.
        if (x == 0) {
            return x;
        }
        if (precision <= 0) {
            // Precision 0 or less rounds to a whole number through an int, so the result is always
            // integral.
            return (int) Math.floor(x + 0.5);
        }
        if (precision >= powersOfTen.length) {
            return x;
        }
        double r = powersOfTen[precision] * x;
        r = Math.floor(r + 0.5);
        r = r / powersOfTen[precision];
        return r;
    }    

    public static byte getColorScheme() {
        return colorScheme;
    }

    public static void setColorScheme(byte colorScheme) {
        ApplConfig.colorScheme = colorScheme;
    }

    public static boolean isDimming() {
        return dimming;
    }

    public static void setDimming(boolean dimming) {
        ApplConfig.dimming = dimming;
    }

    public static boolean isSoundsCadenceOn() {
        return soundsCadenceOn;
    }

    public static void setSoundsCadenceOn(boolean soundsCadenceOn) {
        ApplConfig.soundsCadenceOn = soundsCadenceOn;
    }

    public static boolean isSoundsSpeedOn() {
        return soundsSpeedOn;
    }

    public static void setSoundsSpeedOn(boolean soundsSpeedOn) {
        ApplConfig.soundsSpeedOn = soundsSpeedOn;
    }

    public static int getRepeatCadence() {
        return repeatCadence;
    }

    public static void setRepeatCadence(int repeatCadence) {
        ApplConfig.repeatCadence = repeatCadence;
    }

    public static int getRepeatSpeed() {
        return repeatSpeed;
    }

    public static void setRepeatSpeed(int repeatSpeed) {
        ApplConfig.repeatSpeed = repeatSpeed;
    }

    public static int getVSmooth() {
        return VSmooth;
    }

    /**
     * The new size is stored before the listener is told, so a listener that calls getVSmooth sees
     * the new value; with no listener registered the value is only stored.
     */
    public static void setVSmooth(int smooth) {
        VSmooth = smooth;
        if(speedBufferSizeListener != null) {
            speedBufferSizeListener.bufferSizeChanged(VSmooth);
        }
    }

    public static boolean isAccelerometerLogOn() {
        return accelerometerLogOn;
    }

    public static void setAccelerometerLogOn(boolean accelerometerLogOn) {
        ApplConfig.accelerometerLogOn = accelerometerLogOn;
    }

    public static byte getSport() {
        return sport;
    }

    public static void setSport(byte s) {
        ApplConfig.sport = s;
    }

    public static String getSoundFolder() {
        return soundFolder;
    }

    public static void setSoundFolder(String soundFolder) {
        ApplConfig.soundFolder = soundFolder;
    }

    public static int getProtocolVersion() {
        return protocolVersion;
    }

    public static void setProtocolVersion(int protocolVersion) {
        ApplConfig.protocolVersion = protocolVersion;
    }

    public static byte getDelayedStart() {
        return delayedStart;
    }

    public static void setDelayedStart(byte dl) {
        delayedStart = dl;
    }

    public static byte getTapMode() {
        return tapMode;
    }

    public static void setTapMode(byte tapMode) {
        ApplConfig.tapMode = tapMode;
    }

    public static byte getStopMode() {
        return stopMode;
    }

    public static void setStopMode(byte stopMode) {
        ApplConfig.stopMode = stopMode;
    }

    public static byte getAccelerometerSmoothMethod() {
        return accelerometerSmoothMethod;
    }

    public static void setAccelerometerSmoothMethod(byte accelerometerSmoothMethod) {
        ApplConfig.accelerometerSmoothMethod = accelerometerSmoothMethod;
    }

    public static int getAccelerometerSmoothLength() {
        return accelerometerSmoothLength;
    }

    public static void setAccelerometerSmoothLength(int accelerometerSmoothLength) {
        ApplConfig.accelerometerSmoothLength = accelerometerSmoothLength;
    }
    
    /**
     * Immutable pair of an already formatted number string and a unit code, so callers can show
     * the number and unit separately or joined by toString.
     */
    public final static class FormattedDistance {

        public static final byte MOD_M = 0; 
        
        public static final byte MOD_KM = 1; 
        
        public static final byte MOD_FT = 2;
        
        /**
         * The mile code is 4, not 3; toString does not test for it and treats any code other than
         * 0, 1 or 2 as miles.
         */
        public static final byte MOD_MI = 4;
        
        private final String distance;
        
        private final byte modifier;
        
        public FormattedDistance(final String dist, final byte mod) {
            this.distance = dist;
            this.modifier = mod;
        }
        
        public String getDistance() {
            return this.distance;
        }
        
        /**
         * 
         * @return Constant indicating a modifier to the distance value
         */
        public byte getModifier() {
            return this.modifier;
        }
        
        /**
         * 
         * @return Distance and modifier as resulting String
         */
        @Override
        public String toString() {
            final String mod;
            // Codes are compared against the MOD constants, and every unmatched value falls to the
            // default " mi" suffix.
            switch (modifier) {
                case MOD_M:
                    mod = " m";
                    break;                
                case MOD_KM:
                    mod = " km";
                    break;
                case MOD_FT:
                    mod = " ft";
                    break;
                default:
                    mod = " mi";
            }
            return distance + mod;
        }
    }

    /**
     *
     * @param d float distance in meters
     * @param generalize if true, distances of at least 1 km or 1 mile are
     * given in km or miles
     * @return String format of the distance (with nice metric prefixes) in US
     * unit (ft, mile) or metric (m, km) depending on current scheme
     */
    public final static FormattedDistance formatDistance(float d, boolean generalize) {
        // Input is in metres. Metric output stays in metres below 1000 m or when generalize is
        // false, otherwise kilometres to three places: 1500 m gives "1.500 km".
        final FormattedDistance dres;
        if (getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC) {
            if ((d < 1000) || !generalize) {
                dres = new FormattedDistance(formatFloat(d), FormattedDistance.MOD_M);
            } else {
                dres = new FormattedDistance(formatFloat(0.001f * d, 3, true), FormattedDistance.MOD_KM);
            }
        } else {
            // Converts metres to miles. Below one mile, or without generalize, it shows feet as
            // miles times 5280: 1000 m is 0.62137 mi, about 3280.8 ft.
            d = KM_IN_MILE * d / 1000;
            if ((d < 1) || !generalize) {
                dres = new FormattedDistance(formatFloat(FT_IN_MILE * d), FormattedDistance.MOD_FT);
            } else {
                dres = new FormattedDistance(formatFloat(d, 3, true), FormattedDistance.MOD_MI);
            }
        }
        return dres;
    }

    /**
     * Input is in metres and output is kilometres or miles without a unit suffix.
     */
    public final static String formatOdometer(float d) {
        final String str;
        if (getMeasuringUnit() == MEASURING_UNIT_METRIC) {
            // The metric branch compares metres, so from 1 km on whole kilometres are shown: 1500
            // m rounds to "2", while 800 m gives "0.8".
            if (d >= 1000) {
                str = formatFloat(0.001f * d, 0, false);
            } else {
                str = formatFloat(0.001f * d);
            }
        } else {
            // The US branch compares miles after conversion, so one decimal is kept until 1000
            // miles, and whole miles are shown from there.
            d = KM_IN_MILE * d / 1000;
            if (d >= 1000) {
                str = formatFloat(d, 0, false);
            } else {
                str = formatFloat(d);
            }
        }
        return str;        
    }
    
    public final static String formatSpeed(float v) {
        // Both branches use one decimal place; in US mode the metric speed is first scaled by
        // miles per kilometre.
        return (getMeasuringUnit() == MEASURING_UNIT_METRIC) ? formatFloat(v) : formatFloat(metricToUserUnit(v));
    }
    
    public static int getBatteryStatus() {
        // Linear percentage between cutoff and full-charge voltage with integer division: a
        // reading of 3750 gives 450 * 100 / 900 = 50. Above full charge it is capped at 100, but
        // below the cutoff it goes negative: 3200 gives -11.
        int bs = (Protocol.getVoltage() - BATTERY_CUTOFF_VOLTAGE) * 100 / (BATTERY_FULL_CHARGE_VOLTAGE - BATTERY_CUTOFF_VOLTAGE);
        if (bs > 100) {
            bs = 100;
        }
        return bs;
    }
    
    public static String formattedBatteryStatus() {
        final String st;
        // A voltage of 0 or less is treated as no reading and shown as "N/A", while negative
        // percentages from low readings are clamped to 0 before display.
        if (Protocol.getVoltage() <= 0) {
            st = "N/A";
        } else {
            int bs = getBatteryStatus();
            if (bs < 0) {
                bs = 0;
            }
            st = bs + "%";
        }
        return st;
    }

    public static int getEstBatteryLifetime() {
        // Estimated runtime in minutes, truncated by integer division; the status is a percentage.
        // At 50 %: 50 * 60 * 130 / (32 * 100) = 121. It is negative below the cutoff voltage, and a
        // consumption rate of 0 throws ArithmeticException.
        return getBatteryStatus() * 60 * batteryCapacity / (consumptionRate * 100);
    }
    
    public static String getFormattedEstBatteryLifetime() {
        // Converts the minute estimate to milliseconds; the hours are counted from it, and the
        // minutes are read back as a time of day from the epoch.
        int t = getEstBatteryLifetime() * 60000; // to ms
        // Zero and negative estimates, such as those below the cutoff voltage, are shown as "0"
        // rather than as a time.
        if (t <= 0) {
            return "0";
        }
        Date d = new Date(t);
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);

        // Hours come from the total and minutes from the GMT calendar, both padded to two digits:
        // 121 minutes gives 7260000 ms, so "02:01".
        String h = String.valueOf(t / 3600000);
        String m = String.valueOf(c.get(Calendar.MINUTE));

        if (h.length() < 2) {
            h = "0" + h;
        }
        if (m.length() < 2) {
            m = "0" + m;
        }

        return h + ":" + m;
    }
    
    /**
     * Inverts the lifetime estimate to find the voltage at which t minutes remain. With the
     * defaults t=20, capacity 130 and rate 32: 20 * 900 * 32 / (130 * 60) = 73 after truncation,
     * plus 3300 gives 3373. It uses the capacity and rate set at call time, and later changes to
     * them do not recompute the voltage.
     */
    public static void setLowBatteryTime(int t) {
        lowBatteryTime = t;
        setLowBatteryVoltage(t * (BATTERY_FULL_CHARGE_VOLTAGE - BATTERY_CUTOFF_VOLTAGE) * consumptionRate / (batteryCapacity * 60) + BATTERY_CUTOFF_VOLTAGE);
    }
    
    public static int getLowBatteryTime() {
        return lowBatteryTime;
    }
    
    public static byte getMeasuringUnit() {
        return measuringUnit;
    }

    public static void setMeasuringUnit(byte measuringUnit) {
        ApplConfig.measuringUnit = measuringUnit;
    }

    public static int getWheelFactor() {
        return wheelFactor;
    }

    /**
     * Zero is replaced by -1 and every other value, including negatives, is stored as given.
     */
    public static void setWheelFactor(int w) {
        if (w == 0) {
            wheelFactor = -1;
        } else {
            wheelFactor = w;
        }
    }

    public static float getCalibrationDistance() {
        return calibrationDistance;
    }

    public static void setCalibrationDistance(float calibrationDistance) {
        ApplConfig.calibrationDistance = calibrationDistance;
    }

    public static int getNoResponseTime() {
        return noResponseTime;
    }

    public static void setNoResponseTime(int r) {
        noResponseTime = r;
    }

    public static int getUpdateDelay() {
        return updateDelay;
    }

    public static void setUpdateDelay(int u) {
        updateDelay = u;
    }

    public static boolean isSoundsOn() {
        return soundsOn;
    }

    public static void setSoundsOn(boolean aSoundsOn) {
        soundsOn = aSoundsOn;
    }

    public static byte getResolution() {
        return resolution;
    }

    public static void setResolution(byte r) {
        resolution = r;
    }

    public static String getDataFolder() {
        return dataFolder;
    }

    public static void setDataFolder(String dataFolder) {
        ApplConfig.dataFolder = dataFolder;
    }

    public static boolean isLogOn() {
        return logOn;
    }

    public static void setLogOn(boolean l) {
        logOn = l;
    }

    public static boolean isExternalSounds() {
        return externalSounds;
    }

    public static void setExternalSounds(boolean externalSounds) {
        ApplConfig.externalSounds = externalSounds;
    }

    public static float getV0prec() {
        return V0prec;
    }

    public static void setV0prec(float v0prec) {
        V0prec = v0prec;
    }

    public static float getVcprec() {
        return Vcprec;
    }

    public static void setVcprec(float Vcprec) {
        ApplConfig.Vcprec = Vcprec;
    }

    public static CoastingData getCoastingData() {
        return coastingData;
    }

    public static void setCoastingData(CoastingData coastingData) {
        ApplConfig.coastingData = coastingData;
    }

    public static CadenceCondition getCadenceCondition() {
        return cadenceCondition;
    }

    public static void setCadenceCondition(CadenceCondition cadenceCondition) {
        ApplConfig.cadenceCondition = cadenceCondition;
    }

    public static int getVoltageRequestTime() {
        return voltageRequestTime;
    }

    public static void setVoltageRequestTime(int voltageRequestTime) {
        ApplConfig.voltageRequestTime = voltageRequestTime;
    }

    public static int getBatteryCapacity() {
        return batteryCapacity;
    }

    public static void setBatteryCapacity(int batteryCapacity) {
        ApplConfig.batteryCapacity = batteryCapacity;
    }

    public static int getConsumptionRate() {
        return consumptionRate;
    }

    public static void setConsumptionRate(int consumptionRate) {
        ApplConfig.consumptionRate = consumptionRate;
    }

    public static int getLowBatteryVoltage() {
        return lowBatteryVoltage;
    }

    public static void setLowBatteryVoltage(int lowBatteryVoltage) {
        ApplConfig.lowBatteryVoltage = lowBatteryVoltage;
    }

    public static boolean isDataFolderAsked() {
        return dataFolderAsked;
    }

    public static void setDataFolderAsked(boolean dataFolderAsked) {
        ApplConfig.dataFolderAsked = dataFolderAsked;
    }

    public static HardwareProfile getHardwareProfile() {
        return hardwareProfile;
    }

    /**
     * Each call builds a new HardwareProfile from the string and replaces the earlier one.
     */
    public static void setHardwareProfile(final String profile) {
        hardwareProfile = new HardwareProfile(profile);
    }

    public static byte getSpeedSource() {
        return speedSource;
    }

    /**
     * Returns true only when the stored source actually changes, so callers can react to a switch
     * and ignore repeated settings of the same value.
     */
    public static boolean setSpeedSource(byte ss) {
        final boolean sourceChange;
        if (speedSource != ss) {
            speedSource = ss;
            sourceChange = true;
        } else {
            speedSource = ss;
            sourceChange = false;
        }
        return sourceChange;
    }   

    public static boolean isTracking() {
        return tracking;
    }

    public static void setTracking(boolean tracking) {
        ApplConfig.tracking = tracking;
    }

    
}
