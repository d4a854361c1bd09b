/*
 * Feeds CadenceCalculator synthetic sine swings on the z axis and checks the cadence it derives: a
 * steady rate, a swing too small to count, a stop, and a change of pace under smoothing. The
 * calculator is static, so each test first resets it and sets its range.
 */
package somo.phone.accelerometer;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class AxisCadenceTest {

    @Before
    public void fresh() {
        CadenceCalculator.reset();
        CadenceCalculator.setAccelerometerRange(8f); // DELTA0 2
    }

    /** Feeds a sine of the given swing (peak to peak) and rate on z, sampled at 50 Hz. */
    private static void swing(float swing, float perMinute, long fromMs, long toMs) {
        for (long t = fromMs; t < toMs; t += 20) {
            // The rate is in cycles per minute around 1 g; for example, 90 per minute over 10 s
            // gives 15 full cycles.
            float z = 9.81f + swing / 2 * (float) Math.sin(2 * Math.PI * perMinute / 60000.0 * t);
            CadenceCalculator.update(0f, 0f, z, t);
        }
    }

    @Test
    public void steadySwingGivesItsCadenceAndStopsAfterThreeSeconds() {
        swing(6f, 90f, 0, 10000);
        assertEquals(90, CadenceCalculator.getCadence(CadenceCalculator.AXIS_Z), 1);
        assertEquals("z", CadenceCalculator.getPreferredAxis().getAxis());
        // A flat signal for 3.5 s must bring the cadence back to 0.
        swing(0f, 90f, 10000, 13500);
        assertEquals(0, CadenceCalculator.getCadence(CadenceCalculator.AXIS_Z));
    }

    @Test
    public void swingUnderDelta0GivesNone() {
        // A swing of 1.5 stays under the DELTA0 of 2.
        swing(1.5f, 90f, 0, 10000);
        assertEquals(0, CadenceCalculator.getCadence(CadenceCalculator.AXIS_Z));
    }

    @Test
    public void smoothingFollowsAChangeOfPace() {
        // With ratio 0.5 the value must reach within 2 of 120 during the 10 s at the new rate.
        CadenceCalculator.setSmoothRatio(0.5f);
        swing(6f, 60f, 0, 10000);
        swing(6f, 120f, 10000, 20000);
        assertEquals(120, CadenceCalculator.getCadence(CadenceCalculator.AXIS_Z), 2);
    }
}
