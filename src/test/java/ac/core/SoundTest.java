/*
 * Drives the running app through its preferences and sensors, then checks which sound files its
 * sound pool played: the one-time copy of the sound folders, the cadence and speed zone sounds,
 * the air and landing sounds of a free fall, and the sounds of a sport chosen while running. Each
 * test writes the sport's preferences before start, so the app reads them when it launches.
 * Playbacks are counted through the Robolectric shadow of the pool, which is reached by
 * reflection.
 */
package ac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.SoundPool;

import java.io.File;
import java.util.ConcurrentModificationException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

public class SoundTest extends RunningApp {

    /** The SoundPool of the app's current sound handler. */
    private ShadowSoundPool pool() {
        // Walks private fields by name: the lifecycle manager's soundHandler, then its adapter,
        // then that adapter's pool. Renaming any of these fields makes getField throw in every
        // test that counts playbacks.
        Object handler = getField(host.service.get().getLifecycleManager(), "soundHandler");
        return shadowOf((SoundPool) getField(getField(handler, "adapter"), "pool"));
    }

    private String sound(String folder, String name) {
        // The pool keeps playbacks keyed by path, so this must be the same absolute path the app
        // loads. For example, mtb and cadence1 give root/sounds/mtb/cadence1.wav.
        return new File(root, "sounds/" + folder + "/" + name + ".wav").getAbsolutePath();
    }

    @Test
    public void soundsAreCopiedOnceAndAFailedCopyIsTriedAgain() throws Exception {
        root.mkdirs();
        // A plain file with the name of the trr folder blocks creating that folder. The first
        // start then copies mtb but leaves SOUNDS_CREATED unset.
        File blocker = new File(root, "sounds/trr");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        start(0);
        assertTrue(new File(sound("mtb", "cadence1")).isFile());
        assertFalse(defaults().getBoolean("SOUNDS_CREATED", false));

        host.shutdown();
        blocker.delete();
        // A new Host over the same root keeps the copied files and the unset flag, so this start
        // copies again, now with the folder free.
        host = new Host(root);
        start(0);
        assertTrue(new File(sound("trr", "stride3")).isFile());
        assertTrue(defaults().getBoolean("SOUNDS_CREATED", false));
    }

    @Test
    public void cadenceZoneSoundPlaysFromTheTimerOncePerRepeat() throws Exception {
        sport(0).edit().putBoolean("sound", true).putBoolean("sound_cadence", true)
                .putString("cadence_zones", "80 95").putString("sound_repeat_cadence", "10").commit();
        start(0);
        clickStartStop();
        swing(2, 6f, 90f, 0, 4000);
        await(() -> playbacks(sound("mtb", "cadence2")) > 0);
        // Waits past the first playback so that a repeat coming too early would show as a count of
        // 2.
        Thread.sleep(1000);
        assertEquals(1, playbacks(sound("mtb", "cadence2")));
    }

    /** How often the app's sound pool played the file; its timer thread may play while this reads. */
    private int playbacks(String path) {
        while (true) {
            try {
                return pool().getPathPlaybacks(path).size();
            } catch (ConcurrentModificationException e) {
                // played meanwhile: read again
            }
        }
    }

    @Test
    public void speedZoneSoundPlaysOnAGpsFix() throws Exception {
        sport(0).edit().putString("measuring_unit", "0").putBoolean("sound", true).putBoolean("sound_speed", true)
                .putString("vc", "10 18 25").putString("v0", "2").commit();
        start(0);
        clickStartStop();
        moveAt(10f, 500); // 36 km/h: the zone above 25
        await(() -> playbacks(sound("mtb", "coasting4")) > 0);
        assertEquals(0, playbacks(sound("mtb", "coasting3")));
    }

    @Test
    public void airAndLandingPlayOnAFreeFall() throws Exception {
        sport(2).edit().putBoolean("sound", true).putBoolean("sound_cadence", true).putString("zero_g", "0.1").commit();
        start(2);
        clickStartStop();
        // A 1 g sample, then a sample at the 0.1 zero_g value 20 ms later, starts the air phase.
        // The 15 m/s² sample 400 ms after t0 then ends it with a landing.
        sample(0f, 0f, 9.81f, t0);
        sample(0f, 0f, 0.1f, t0 + 20);
        await(() -> playbacks(sound("snb", "air")) > 0);
        sample(0f, 0f, 15f, t0 + 400);
        await(() -> playbacks(sound("snb", "landing")) > 0);
    }

    @Test
    public void aNewSportLoadsItsOwnSounds() throws Exception {
        sport(4).edit().putString("measuring_unit", "0").putBoolean("sound", true).putBoolean("sound_speed", true)
                .putString("vc", "6 5 4").putString("v0", "20").commit();
        start(0);
        shadowOf(screen).clickMenuItem(R.id.menu_sport);
        // Item 4 is the sport whose preferences were written above. Its trr sounds load only on
        // this switch, since the app started with sport 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        host.idle();
        clickStartStop();
        moveAt(10f / 3.6f * 1.1f, 500); // 11 km/h, a pace of 5.5 min/km
        await(() -> playbacks(sound("trr", "pace2")) > 0);
    }
}
