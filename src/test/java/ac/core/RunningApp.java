/*
 * Base class for the app tests. It gives each test process-like fresh static state and a temporary
 * storage root. Its helpers launch the data screen, send GPS locations and accelerometer samples
 * through the shadowed system services, wait for the app's threads, and read views, preferences
 * and trip files. Host, built per test over the root, provides the app, the service, launch, idle
 * and shutdown that the helpers use.
 */
package ac.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import somo.android.accelerometer.AccelerometerListener;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.phone.accelerometer.CadenceCalculator;

/** The app as the start runs it, on a device whose storage is a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    /**
     * Multiplying metres by this value gives degrees north, so locations can be placed in whole
     * metres.
     */
    protected static final double METRE = 1 / 111195.0; // of latitude

    /** The time base of the device's fixes and samples, in ms. */
    protected final long t0 = System.currentTimeMillis();

    /**
     * The rule makes a new folder for each test and deletes it afterwards, so no files carry over.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    protected Host host;
    protected File root;
    protected ActivityController<DataScreen> controller;
    protected DataScreen screen;

    /** The app's static state starts as in a new process. */
    @Before
    public void device() throws Exception {
        // Protocol, ApplConfig and CadenceCalculator keep static state that would otherwise leak
        // between tests in the same JVM. CadenceCalculator's reset is called through reflection.
        Protocol.masterReset();
        ApplConfig.masterReset();
        ReflectionHelpers.callStaticMethod(CadenceCalculator.class, "reset");
        CadenceCalculator.setCalculateFall(false);
        CadenceCalculator.resetGravity();
        // The app root lives inside the temporary folder, and a new Host over it starts each test.
        root = new File(storage.getRoot(), "AlpineSport");
        host = new Host(root);
    }

    @After
    public void end() {
        // This runs even when a test failed, so the service and its threads end.
        host.shutdown();
    }

    protected SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * Each sport keeps its settings in a separate preferences file named by its number.
     */
    protected SharedPreferences sport(int sport) {
        return host.app.getSharedPreferences(String.valueOf(sport), Context.MODE_PRIVATE);
    }

    /** Starts the app for a user who accepted the terms before, in the given sport. */
    protected DataScreen start(int sport) {
        // TERMS true skips the terms dialog. The sport must be stored before launch because the
        // screen reads it when it starts.
        defaults().edit().putBoolean("TERMS", true).putInt(SettingsManager.PREFERENCE_SPORT, sport).commit();
        controller = host.launch();
        screen = controller.get();
        return screen;
    }

    /** The dialog shown last. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits up to 5 s for the app's threads to bring the condition about. */
    protected void await(BooleanSupplier condition) {
        // Main-thread work runs between polls because conditions often depend on posted UI work.
        // The assertion fails the test once 5 s have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            host.idle();
        }
    }

    /** Lets the data screen refresh from what the app holds now. */
    protected void refresh() {
        try {
            // One update period plus 50 ms gives the app's refresh time to run, and idle then runs
            // the UI work it posted.
            Thread.sleep(ApplConfig.getUpdateDelay() + 50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        host.idle();
    }

    /** A GPS fix through the device's LocationManager, as the provider gives it. */
    protected void fix(double latitude, double longitude, double altitude, float speedMs, long time) {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The app must have requested GPS updates first, otherwise the simulated location reaches
        // no listener.
        await(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speedMs);
        // The time is set explicitly, so intervals between locations are exact whatever the wall
        // clock says.
        location.setTime(time);
        shadowOf(lm).simulateLocation(location);
    }

    /** An accelerometer sample through the device's SensorManager. */
    protected void sample(float x, float y, float z, long timeMs) {
        SensorManager sm = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        await(() -> !shadow.getListeners().isEmpty());
        // Sensor timestamps are in nanoseconds, hence the ms value times 1000000. As in fix, some
        // listener must already be registered.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(timeMs * 1000000L).build());
    }

    /**
     * A swing of the given size (peak to peak) on one axis, at 50 samples a second, sent back to
     * back; it returns once the app's worker has dealt with the last sample.
     */
    protected void swing(int axis, float size, float perMinute, long fromMs, long toMs) {
        // One sample every 20 ms over a half-open range, so 0 to 6000 is 300 samples.
        for (long t = fromMs; t < toMs; t += 20) {
            float[] v = {0f, 0f, 9.81f};
            // Gravity stays on z, and a sine of half the size is added to the chosen axis, so peak
            // to peak equals size. t is in ms, so 90 per minute has a period of about 667 ms.
            v[axis] += size / 2 * (float) Math.sin(2 * Math.PI * perMinute / 60000.0 * t);
            sample(v[0], v[1], v[2], t0 + t);
        }
        // The wait then lasts until the worker's sampled field is false, read under the worker's
        // lock so the latest write is seen.
        AccelerometerListener worker = host.service.get().getLifecycleManager().getAccelerometer();
        await(() -> {
            synchronized (worker) {
                return !(Boolean) ReflectionHelpers.getField(worker, "sampled");
            }
        });
    }

    /** Two GPS fixes a second apart, moving north at the given speed; then a screen refresh. */
    protected void moveAt(float speedMs, double altitude) {
        fix(46.0, 7.0, altitude, 0f, t0);
        // The second point is speedMs metres north one second later, so the distance rate matches
        // the reported speed.
        fix(46.0 + speedMs * METRE, 7.0, altitude, speedMs, t0 + 1000);
        // Refreshing only after GPS is active and the speed is positive keeps the screen from
        // showing a dash.
        await(() -> host.service.get().getLifecycleManager().isGPSActive() && Protocol.getVelocity() > 0);
        refresh();
    }

    protected void clickStartStop() {
        screen.findViewById(R.id.button_start_stop).performClick();
    }

    /** Rides north at 10 m/s with logging on: a lap of two fixes a second apart, then Stop. */
    protected void ride() {
        // Logging is on so a trip file exists, and the first location sets the altitude before
        // Start.
        sport(0).edit().putString("measuring_unit", "0").putString("v0", "2").putBoolean("log", true).commit();
        start(0);
        fix(46.0, 7.0, 1000, 0f, t0);
        await(() -> Protocol.getPosition().getAltitude() == 1000f);
        clickStartStop();
        await(() -> trips().size() > 0);
        // each row is written from what the fix left, so the next fix waits for it
        fix(46.0 + 10 * METRE, 7.0, 1005, 10f, t0 + 1000);
        // The file holds one row before the first location, and each location processed adds one
        // row.
        await(() -> rows() == 2);
        fix(46.0 + 20 * METRE, 7.0, 1010, 10f, t0 + 2000);
        await(() -> rows() == 3);
        clickStartStop();
        ListView laps = screen.findViewById(R.id.triplist);
        await(() -> laps.getAdapter().getCount() == 1);
    }

    protected int rows() {
        try {
            // ISO-8859-1 decodes every byte, so any file content counts as lines without a
            // decoding error.
            return Files.readAllLines(trip().toPath(), StandardCharsets.ISO_8859_1).size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected List<String> trips() {
        return host.service.get().getLifecycleManager().getFileManager().listTrips(null);
    }

    /** The newest trip file. */
    protected File trip() {
        List<String> names = trips();
        // The names are sorted, and the last one is taken as the newest. With no trip names,
        // get(-1) throws.
        names.sort(null);
        return new File(root, "logs/" + names.get(names.size() - 1));
    }

    protected ActivityController<TripList> tripList() {
        shadowOf(screen).clickMenuItem(R.id.menu_maps);
        // The shadow only records the started intent, so TripList is built from it and set up
        // here.
        ActivityController<TripList> list = Robolectric.buildActivity(TripList.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        host.idle();
        return list;
    }

}
