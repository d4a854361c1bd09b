/*
 * Drives the data screen activity through the RunningApp harness. Each test launches it, with
 * start or with host.launch for the first-run path, acts through clicks, menu items and dialogs,
 * and then checks views, stored preferences and static app state. host.idle runs queued
 * main-thread work before each check. A new Host over the same root stands for a fresh process on
 * the same storage.
 */
package ac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;

import org.junit.Test;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.phone.accelerometer.CadenceCalculator;

public class DataScreenTest extends RunningApp {

    @Test
    public void firstStartShowsTermsAndAcceptGoesOnThenLaterStartsSkipIt() {
        // No TERMS flag is stored yet, so the launch stops at the terms dialog and the data view
        // is not inflated.
        controller = host.launch();
        screen = controller.get();
        assertTrue(dialog().isShowing());
        assertEquals(host.app.getString(R.string.terms_title), shadowOf(dialog()).getTitle().toString());
        assertNull(screen.findViewById(R.id.data));

        // leaving and coming back, then turning the device, while the terms are shown
        controller.pause().stop();
        controller.restart().resume();
        // Stopping, restarting and recreating the activity must all bring the terms back, not skip
        // them.
        controller.recreate();
        host.idle();
        // recreate replaces the activity object, so the reference is taken again.
        screen = controller.get();
        assertEquals(host.app.getString(R.string.terms_title), shadowOf(dialog()).getTitle().toString());

        // Accepting stores TERMS and builds the data view in the same activity.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(defaults().getBoolean("TERMS", false));
        assertNotNull(screen.findViewById(R.id.data));

        // A new Host over the same root starts the app again with the stored TERMS, so the launch
        // goes straight to the data view without a dialog.
        host.shutdown();
        host = new Host(root);
        controller = host.launch();
        assertFalse(dialog().isShowing());
        assertNotNull(controller.get().findViewById(R.id.data));
    }

    @Test
    public void exitOnTheTermsEndsTheApp() {
        controller = host.launch();
        // Declining must finish the activity, mark the screen finished, and leave no TERMS key at
        // all.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(controller.get().isFinishing());
        assertTrue(DataScreen.isFinished());
        assertFalse(defaults().contains("TERMS"));
    }

    @Test
    public void dataFolderIsMadeWithItsSounds() {
        // After a start, the root must hold the logs folder and the per-sport sound folders with
        // their wav files.
        start(0);
        assertTrue(new File(root, "logs").isDirectory());
        assertTrue(new File(root, "sounds/mtb/cadence1.wav").isFile());
        assertTrue(new File(root, "sounds/snb/landing.wav").isFile());
    }

    @Test
    public void rootThatCannotBeMadeShowsTheSdCardDialogWhoseOkEnds() throws Exception {
        // A plain file sits where a directory is needed, so the configured root can never be
        // created.
        File blocker = storage.newFile("blocker");
        defaults().edit().putString("ROOT_FOLDER", new File(blocker, "AlpineSport").getPath()).commit();
        start(0);
        assertEquals(host.app.getString(R.string.message_insert_sdcard), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serviceShowsItsNotificationAndASecondScreenReusesItsWorkers() {
        start(0);
        // The service posts its notification under the app_name string id. The notification is
        // ongoing and its intent opens the data screen.
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.string.app_name);
        assertEquals("AlpineSport service started", n.tickerText.toString());
        assertEquals(R.drawable.icon_service, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(DataScreen.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The service's LifecycleManager is kept so that a second launch can be checked to reuse
        // the same instance instead of building new workers.
        LifecycleManager workers = host.service.get().getLifecycleManager();
        DataScreen second = host.launch().get();
        assertNotNull(second.findViewById(R.id.data));
        assertSame(workers, host.service.get().getLifecycleManager());
    }

    @Test
    public void screenShowsSportUnitsAndSpeedFromGps() {
        // Unit 0 gives metric labels. It must be stored before start because the screen reads it
        // when it launches.
        sport(0).edit().putString("measuring_unit", "0").commit();
        start(0);
        assertEquals("AlpineSport: Mountain biking", screen.getTitle().toString());
        assertEquals(R.drawable.icon_mtb, shadowOf(((ImageView) screen.findViewById(R.id.sport_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Speed, km/h", text(R.id.speedLabel));
        assertEquals("Cadence, rpm", text(R.id.cadenceLabel));
        assertEquals("Altitude, m", text(R.id.accelerationLabel));
        // Before any GPS location arrives, the speed shows a dash.
        refresh();
        assertEquals("-", text(R.id.speedInt));

        // 10 m/s is 36 km/h, shown as integer 36 and fraction 0. The altitude field shows 1234
        // from 1234.5, and the arrow points up.
        moveAt(10f, 1234.5);
        assertEquals("36", text(R.id.speedInt));
        assertEquals("0", text(R.id.speedFrac));
        assertEquals("1234", text(R.id.acceleration));
        assertEquals(R.drawable.up, shadowOf(((ImageView) screen.findViewById(R.id.dyn_arrow)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void runningShowsPaceInUsUnits() {
        // Unit 1 gives US labels, and running shows pace instead of speed.
        sport(4).edit().putString("measuring_unit", "1").putString("v0", "20").commit();
        start(4);
        assertEquals("AlpineSport: Trail running", screen.getTitle().toString());
        assertEquals("Pace, min/mi", text(R.id.speedLabel));
        assertEquals("Stride, spm", text(R.id.cadenceLabel));
        // The speed passed is in m/s; pace is then 60 / 10 = 6 min/mi, shown as 6.
        moveAt(10f / 3.6f / 0.62137f, 100); // 10 mph
        assertEquals("6", text(R.id.speedInt));
    }

    @Test
    public void startLapStopAndResetKeepTheLapList() {
        // Logging is on, so Start opens a trip file in logs.
        sport(0).edit().putBoolean("log", true).commit();
        start(0);
        Button startStop = screen.findViewById(R.id.button_start_stop);
        Button lap = screen.findViewById(R.id.button_lap);
        ListView laps = screen.findViewById(R.id.triplist);
        // Lap stays disabled until a run starts.
        assertFalse(lap.isEnabled());

        startStop.performClick();
        assertEquals("Stop", startStop.getText().toString());
        assertTrue(Protocol.isStarted());
        assertEquals("Lap1", lap.getText().toString());
        // The file is written off the main thread, so await polls for it.
        await(() -> new File(root, "logs").list().length > 0);

        lap.performClick();
        assertEquals("Lap2", lap.getText().toString());
        // A lap adds one row to the list asynchronously.
        await(() -> laps.getAdapter().getCount() == 1);
        TextView row = (TextView) laps.getAdapter().getView(0, null, laps);
        // The row format is a two-digit lap number, the elapsed time to tenths (under ten seconds
        // here), and a distance of 0.0 in either unit because no location arrived.
        assertTrue(row.getText().toString(), row.getText().toString().matches("Lap01  00:00:0\\d\\.\\d  0\\.0 (m|ft)"));

        startStop.performClick();
        assertEquals("Start", startStop.getText().toString());
        assertFalse(Protocol.isStarted());
        // Stop closes the running lap as a second row.
        await(() -> laps.getAdapter().getCount() == 2);

        // Reset empties the list, turns the button back into a disabled plain Lap, and sets the
        // lap count to 0.
        screen.findViewById(R.id.button_reset).performClick();
        host.idle();
        assertEquals(0, laps.getAdapter().getCount());
        assertEquals("Lap", lap.getText().toString());
        assertFalse(lap.isEnabled());
        assertEquals(0, Protocol.getLap());
    }

    @Test
    public void tapOnTheDataSwitchesScreens() {
        start(0);
        ViewSwitcher data = screen.findViewById(R.id.data);
        // Each tap toggles the ViewSwitcher between its two children.
        data.performClick();
        assertEquals(1, data.getDisplayedChild());
        data.performClick();
        assertEquals(0, data.getDisplayedChild());
    }

    @Test
    public void sportSelectorSwitchesSport() {
        start(0);
        // Tapping the sport icon opens the same six-entry sport list that the menu item opens.
        screen.findViewById(R.id.sport_icon).performClick();
        host.idle();
        assertEquals(6, dialog().getListView().getCount());
        // The menu item reopens the list, and entry 2 is chosen.
        shadowOf(screen).clickMenuItem(R.id.menu_sport);
        shadowOf(dialog()).clickOnItem(2);
        host.idle();
        assertEquals("AlpineSport: Snowboarding", screen.getTitle().toString());
        assertEquals(R.drawable.icon_snb, shadowOf(((ImageView) screen.findViewById(R.id.sport_icon)).getDrawable()).getCreatedFromResId());
        // Snowboarding swaps the cadence field for G-force and turns free-fall calculation on. The
        // choice is stored in the defaults and mirrored in ApplConfig together with the sound
        // folder.
        assertEquals("G-force, g", text(R.id.cadenceLabel));
        assertEquals(2, defaults().getInt(SettingsManager.PREFERENCE_SPORT, 0));
        assertEquals(2, ApplConfig.getSport());
        assertEquals("snb", ApplConfig.getSoundFolder());
        assertTrue(CadenceCalculator.isCalculateFall());

        // road cycling's stat panel: average speed, its difference and the altitude
        sport(5).edit().putString("measuring_unit", "0").commit();
        // The metric unit was stored for sport 5 before switching, so its panel titles read km/h.
        shadowOf(screen).clickMenuItem(R.id.menu_sport);
        shadowOf(dialog()).clickOnItem(5);
        host.idle();
        assertEquals("Avg. speed, km/h", text(R.id.stat_avg_title));
        assertEquals("Difference, km/h", text(R.id.stat_diff_title));
        assertEquals("Altitude, m", text(R.id.stat_alt_title));
    }

    @Test
    public void menuOpensSettingsAndMapsAndExitStopsTheService() {
        start(0);
        // Settings must receive a FILE_MANAGER extra, and maps opens TripList.
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsList.class.getName(), settings.getComponent().getClassName());
        assertNotNull(settings.getSerializableExtra("FILE_MANAGER"));
        shadowOf(screen).clickMenuItem(R.id.menu_maps);
        assertEquals(TripList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Confirming exit finishes the screen and leaves host.service null, which is how the
        // stopped service is seen here.
        shadowOf(screen).clickMenuItem(R.id.menu_exit);
        assertEquals(host.app.getString(R.string.message_exit_confirm), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(screen.isFinishing());
        assertNull(host.service);
    }

    @Test
    public void comingBackRereadsTheSettings() {
        sport(0).edit().putString("measuring_unit", "0").commit();
        start(0);
        assertEquals("Speed, km/h", text(R.id.speedLabel));
        // The unit changes while the screen is stopped, and resuming must reread it.
        controller.pause().stop();
        sport(0).edit().putString("measuring_unit", "1").commit();
        controller.restart().resume();
        assertEquals("Speed, mph", text(R.id.speedLabel));
    }

    /**
     * Reads the system airplane flag, or -1 if it is unset.
     */
    private int airplane() {
        return Settings.System.getInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
    }

    @Test
    public void airplaneModeFollowsTheSportSetting() {
        // With the setting on, airplane mode is on while the app runs and back off after shutdown.
        sport(0).edit().putBoolean("airplane_mode", true).commit();
        start(0);
        assertEquals(1, airplane());
        host.shutdown();
        assertEquals(0, airplane());
    }

    @Test
    public void airplaneModeThatWasOnStaysOn() {
        // For both setting values, airplane mode that was already on before start must still be on
        // after shutdown.
        for (boolean setting : new boolean[] {true, false}) {
            Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
            sport(0).edit().putBoolean("airplane_mode", setting).commit();
            start(0);
            host.shutdown();
            assertEquals(1, airplane());
            // Shutdown ended the old host, so the next pass needs a new one over the same root.
            host = new Host(root);
        }
    }
}
