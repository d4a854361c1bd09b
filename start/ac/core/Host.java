/*
 * Prepares the Robolectric application as a device before the app starts, then keeps the service's
 * lifecycle in step with what the app asks for. The constructor must run before launch, since the
 * activity reads the root folder, device id, sensor and service binding when it starts. idle is
 * the pump that turns queued startService and stopService calls into start commands and a
 * shutdown. After shutdown the service is gone, so tests build a new Host over the same folder to
 * start again.
 */
package ac.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import somo.android.file.FileManager;

/**
 * The host side of the start and of the tests: what Android does for the app and Robolectric
 * does not by itself. It gives the device its storage (a folder whose path the ROOT_FOLDER
 * preference names), its device id, its accelerometer and its airplane mode setting (off); it
 * creates DataService, hands its binder to every bindService, runs the service's start when the
 * app calls startService and destroys it when the app stops it; and it launches the activity of
 * the launcher intent.
 */
public class Host {

    public static final String DEVICE_ID = "356938035643809";

    /**
     * Within a test every Host gets this same Application, so preferences and shadows set earlier
     * carry into a new Host.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<DataService> service;
    /**
     * Gives each startCommand a new id: 1, 2, and so on.
     */
    private int startId;
    /**
     * Activities built by launch, so shutdown can end those still alive.
     */
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    public Host(File storage) {
        storage.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(FileManager.PREFERENCE_ROOT_FOLDER, storage.getAbsolutePath()).commit();
        // Reading the device id needs READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // Android turns behaviour changes on by the app's target SDK (22); the callback with a null
        // key after SharedPreferences.clear() (change 119147584) came with SDK 30.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            public boolean isChangeEnabled(long change) {
                return change != 119147584L;
            }
        });
        // Created but not started; its start runs only when idle finds a startService call.
        service = Robolectric.buildService(DataService.class).create();
        // Every bindService to DataService gets this one service's binder, so all screens talk to
        // the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataService.class), service.get().onBind(null));
    }

    /** Starts the launcher activity of the manifest, as the device's launcher does. */
    public ActivityController<DataScreen> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<DataScreen> screen = Robolectric.buildActivity(DataScreen.class, intent).setup();
        activities.add(screen);
        // Runs queued work so that any service start the activity asked for has happened before
        // launch returns.
        idle();
        return screen;
    }

    /** Runs what is queued on the main looper, and the service calls the app made meanwhile. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops because a start command can queue more work, or another start, which the next idle
        // runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only DataService starts are run; other started services are taken off the queue and
            // dropped.
            if (DataService.class.getName().equals(intent.getComponent().getClassName())) {
                service.startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Any stopService call ends the whole run, destroying the activities and the service.
        if (shadowOf(app).getNextStoppedService() != null) {
            shutdown();
        }
    }

    /** Ends the activities still there and destroys the service, which stops the app's workers. */
    public void shutdown() {
        for (ActivityController<?> activity : activities) {
            // Skips activities that are already destroyed, such as one the app finished itself.
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
        activities.clear();
        // Null after a first shutdown, so a later call, for example from idle after a test's own
        // shutdown, leaves the service alone.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
