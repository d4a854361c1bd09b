/*
 * Feeds simulated GPS locations and accelerometer samples into the running service and checks the
 * derived values in Protocol, in CadenceCalculator and on the data screen. These values are
 * produced on the app's own threads, so each check first awaits a condition or waits for a screen
 * refresh.
 */
package ac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import somo.common.Protocol;
import somo.phone.accelerometer.CadenceCalculator;

public class LiveDataTest extends RunningApp {


    @Test
    public void gpsFixesGiveSpeedDistanceMaxAndClimbAndRejectGlitches() {
        sport(0).edit().putString("measuring_unit", "0").putString("v0", "2").commit();
        start(0);
        // The first location arrives before Start, so distance and climb are counted from it.
        fix(46.0, 7.0, 1000, 0f, t0);
        await(() -> Protocol.getPosition().getAltitude() == 1000f);
        clickStartStop();
        fix(46.0 + 10 * METRE, 7.0, 1005, 10f, t0 + 1000);
        fix(46.0 + 22 * METRE, 7.0, 1010, 12f, t0 + 2000);
        // Once the 1010 m point is in, the checks follow: 12 m in 1 s is 43.2 km/h, up 7.2 from
        // the 36 km/h of the first second, with 22 m travelled and 43.2 as the maximum.
        await(() -> Protocol.getClimb() == 10f);
        assertEquals(43.2f, Protocol.getVelocity(), 0.01f);
        assertEquals(7.2f, Protocol.getAcceleration(), 0.01f);
        assertEquals(22f, Protocol.getDistance(), 0.5f);
        assertEquals(22f, Protocol.getTotalDistance(), 0.5f);
        assertEquals(43.2f, Protocol.getMaxSpeed(), 0.01f);

        // a reported 144 km/h is distrusted: 12 m in a second give 43.2 km/h
        fix(46.0 + 34 * METRE, 7.0, 1010, 40f, t0 + 3000);
        await(() -> Protocol.getDistance() > 30f);
        assertEquals(43.2f, Protocol.getVelocity(), 0.5f);
        // This location was used despite its reported speed, so validity stays 0; the glitch below
        // sets it to 1.
        assertEquals(0, Protocol.getValidity());
        // 100 m in a second is a glitch: the fix is invalid and adds nothing
        fix(46.0 + 134 * METRE, 7.0, 1010, 100f, t0 + 4000);
        await(() -> Protocol.getValidity() == 1);
        assertEquals(43.2f, Protocol.getVelocity(), 0.5f);
        assertEquals(34f, Protocol.getDistance(), 0.5f);
        refresh();
        assertEquals("43", text(R.id.speedInt));

        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the lifecycle manager must report GPS inactive and the speed
        // must show a dash. Turning the provider back on must make GPS active again.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        await(() -> !host.service.get().getLifecycleManager().isGPSActive());
        refresh();
        assertEquals("-", text(R.id.speedInt));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        await(() -> host.service.get().getLifecycleManager().isGPSActive());
    }

    @Test
    public void accelerometerSwingGivesTheCadence() throws Exception {
        start(0);
        // The swing is 6 units peak to peak on z, at 90 per minute, for 6 s.
        swing(2, 6f, 90f, 0, 6000);
        assertEquals(90, CadenceCalculator.getCadence(), 2);
        refresh();
        assertEquals(90, Integer.parseInt(text(R.id.cadence)), 2);
    }

    @Test
    public void cadenceAxisAndFilterSettingsApply() throws Exception {
        // Cadence uses axis 0 only, with filter 40 and smoothing 1.
        sport(0).edit().putString("cadence_axis", "0").putString("cadence_filter", "40")
                .putString("cadence_smooth", "1").commit();
        start(0);
        // A z swing is ignored because axis 0 is chosen. With this filter, a 6-unit swing on axis
        // 0 still reads 0, while a 24-unit swing at 60 per minute reads 60.
        swing(2, 24f, 90f, 0, 5000);
        assertEquals(0, CadenceCalculator.getCadence());
        swing(0, 6f, 90f, 5000, 10000);
        assertEquals(0, CadenceCalculator.getCadence());
        swing(0, 24f, 60f, 10000, 16000);
        assertEquals(60, CadenceCalculator.getCadence(), 2);
        // Auto follows the axis that swings once the other has stopped
        sport(0).edit().putString("cadence_axis", "3").commit();
        // The setting is changed while running, and axis 0 has been constant since its swing
        // ended, so it has gone idle.
        swing(1, 16f, 90f, 16000, 24000);
        assertEquals(90, CadenceCalculator.getCadence(), 2);
    }

    @Test
    public void freeFallGivesAirTimeGForceAndDrop() throws Exception {
        // Sport 1 computes free fall, here with zero_g 0.1 and US units.
        sport(1).edit().putString("zero_g", "0.1").putString("measuring_unit", "1").commit();
        start(1);
        fix(46.0, 7.0, 1000, 0f, t0);
        await(() -> Protocol.getPosition().getAltitude() == 1000f);
        clickStartStop();
        // One sample at 1 g, then a near-zero sample that starts the fall. The sleep makes at
        // least 300 ms pass in real time as well as in sample time before the landing.
        sample(0f, 0f, 9.81f, t0);
        sample(0f, 0.1f, 0.1f, t0 + 20);
        await(CadenceCalculator::isFreeFall);
        Thread.sleep(300);
        // The landing sample has magnitude sqrt(3² + 24.5²) ≈ 24.68, which becomes the maximum
        // g-force.
        sample(0f, 3f, 24.5f, t0 + 340);
        await(() -> !CadenceCalculator.isFreeFall());
        assertTrue(Protocol.getFreeFallTime() >= 300);
        assertEquals(24.68f, CadenceCalculator.getMaxGForce(), 0.01f);
        // A location 12 m lower than the start gives a climb of -12.
        fix(46.0 + 20 * METRE, 7.0, 988, 10f, t0 + 2000);
        await(() -> Protocol.getClimb() == -12f);
        refresh();
        assertEquals("2.5", text(R.id.stat_avg));
        assertEquals(String.valueOf(Protocol.getFreeFallTime()), text(R.id.stat_alt));
        assertEquals("39", text(R.id.stat_climb)); // 12 m in ft
    }

    @Test
    public void accelerometerLogGetsARowPerSampleWhileRunning() throws Exception {
        // Rows are logged only while started. The 100 to 300 ms swing between Start and Stop is 10
        // samples, which with the header makes 11 rows, each with the header's 14 columns.
        sport(0).edit().putBoolean("log_accelerometer", true).commit();
        start(0);
        swing(2, 6f, 90f, 0, 100);
        clickStartStop();
        swing(2, 6f, 90f, 100, 300);
        clickStartStop();
        swing(2, 6f, 90f, 300, 400);
        // Only one file whose name starts with acc must exist.
        File[] logs = new File(root, "logs").listFiles((dir, name) -> name.startsWith("acc"));
        assertEquals(1, logs.length);
        List<String> rows = Files.readAllLines(logs[0].toPath());
        assertEquals("t,x,y,z,cadenceX,cadenceY,cadenceZ,pref,delta,minPrev,maxPrev,status,asc,falling", rows.get(0));
        assertEquals(11, rows.size());
        assertEquals(14, rows.get(1).split(",").length);
        assertFalse(rows.get(1).isEmpty());
    }
}
