package ac.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import somo.common.Protocol;

/** The app as the start runs it, on a device whose storage is a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    protected Host host;
    protected File root;
    protected ActivityController<DataScreen> controller;
    protected DataScreen screen;

    @Before
    public void device() {
        Protocol.masterReset();
        root = new File(storage.getRoot(), "AlpineSport");
        host = new Host(root);
    }

    @After
    public void end() {
        host.shutdown();
    }

    protected SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    protected SharedPreferences sport(int sport) {
        return host.app.getSharedPreferences(String.valueOf(sport), Context.MODE_PRIVATE);
    }

    /** Starts the app for a user who accepted the terms before, in the given sport. */
    protected DataScreen start(int sport) {
        defaults().edit().putBoolean("TERMS", true).putInt(SettingsManager.PREFERENCE_SPORT, sport).commit();
        controller = host.launch();
        screen = controller.get();
        return screen;
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits up to 5 s for the app's threads to bring the condition about. */
    protected void await(BooleanSupplier condition) {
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
            Thread.sleep(somo.common.ApplConfig.getUpdateDelay() + 50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        host.idle();
    }

    /** A GPS fix through the device's LocationManager, as the provider gives it. */
    protected void fix(double latitude, double longitude, double altitude, float speedMs, long time) {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        await(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speedMs);
        location.setTime(time);
        shadowOf(lm).simulateLocation(location);
    }

    /** An accelerometer sample through the device's SensorManager. */
    protected void sample(float x, float y, float z, long timeMs) {
        SensorManager sm = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        await(() -> !shadow.getListeners().isEmpty());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(timeMs * 1000000L).build());
    }
}
