/*
 * Opens the settings activity from the data screen's menu and works its preferences the way their
 * dialogs do: the change listener is called as a validator, and the text is stored only if it
 * accepts. The tests check per-sport preference screens and defaults, rejection toasts, sound
 * folder listing and creation, the about dialog and master reset. They also check that accepted
 * changes reach ApplConfig in the running app.
 */
package ac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import somo.common.ApplConfig;

public class SettingsTest extends RunningApp {

    private SettingsList settings;

    /** Starts the app in the sport and opens its settings from the data screen's menu. */
    private SettingsList open(int sport) {
        start(sport);
        return open();
    }

    private SettingsList open() {
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        // The started intent, with its extras, is built into a real activity.
        settings = Robolectric.buildActivity(SettingsList.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        return settings;
    }

    private Preference pref(String key) {
        return settings.getPreferenceScreen().findPreference(key);
    }

    /** What a text preference's dialog does when the user types a value and presses OK. */
    private boolean type(String key, String value) {
        EditTextPreference pref = (EditTextPreference) pref(key);
        Preference.OnPreferenceChangeListener check = pref.getOnPreferenceChangeListener();
        // A listener that returns false leaves the stored value alone. Without a listener, the
        // value is always stored.
        if (check != null && !check.onPreferenceChange(pref, value)) {
            return false;
        }
        // setText stores the value in the preference's file, and idle runs any main-thread work it
        // triggers.
        pref.setText(value);
        host.idle();
        return true;
    }

    @Test
    public void eachSportHasItsScreenAndFileAndAChangeTakesEffectInTheRunningApp() {
        start(3); // a new install runs on what its settings screen shows
        // Sport 3 defaults to pace in min/km and a 500 ms refresh.
        assertEquals("Pace, min/km", text(R.id.speedLabel));
        assertEquals(500, ApplConfig.getUpdateDelay());
        open();
        assertEquals("AlpineSport: Cross-country skiing", settings.getTitle().toString());
        assertEquals(host.app.getString(R.string.settings_pacev0_title), pref("v0").getTitle().toString());
        assertEquals("60 75", ((EditTextPreference) pref("cadence_zones")).getText());
        // A new refresh rate is stored in sport 3's file and reaches ApplConfig at once.
        assertTrue(type("refresh_rate", "200"));
        assertEquals("200", sport(3).getString("refresh_rate", null));
        assertEquals(200, ApplConfig.getUpdateDelay());
        // A v0 of 10 on this pace screen reads back from ApplConfig as 6, matching a pace of 10
        // min/km being 6 km/h.
        assertTrue(type("v0", "10"));
        assertEquals(6f, ApplConfig.getV0(), 0.01f);
    }

    @Test
    public void freeFallSportsHaveNoCadenceZones() {
        // Sport 1's screen has no cadence zones, and zero_g defaults to 0.5.
        open(1);
        assertEquals(null, pref("cadence_zones"));
        assertEquals("0.5", ((EditTextPreference) pref("zero_g")).getText());
    }

    @Test
    public void badValuesShowTheirMessageAndAreNotStored() {
        open(0);
        // Each rejected value returns false and shows its validator toast. For refresh_rate, 49,
        // 1001 and empty are refused while 1000 is accepted. For cadence_smooth, 0, 1.5 and empty
        // are refused while 1 is accepted.
        assertFalse(type("vc", "10 5"));
        assertEquals(host.app.getString(R.string.validator_vc), ShadowToast.getTextOfLatestToast());
        assertFalse(type("cadence_zones", "0 90"));
        assertFalse(type("cadence_smooth", "0"));
        assertEquals(host.app.getString(R.string.validator_cadence_smooth), ShadowToast.getTextOfLatestToast());
        assertFalse(type("cadence_smooth", "1.5"));
        assertFalse(type("cadence_smooth", ""));
        assertTrue(type("cadence_smooth", "1"));
        assertFalse(type("refresh_rate", "49"));
        assertEquals(host.app.getString(R.string.validator_refresh_rate), ShadowToast.getTextOfLatestToast());
        assertFalse(type("refresh_rate", "1001"));
        assertFalse(type("refresh_rate", ""));
        assertTrue(type("refresh_rate", "1000"));
        // vc and cadence_zones had nothing accepted, so they keep their default values.
        assertEquals("10 18 25", sport(0).getString("vc", null));
        assertEquals("80 95", sport(0).getString("cadence_zones", null));
        assertEquals("1", sport(0).getString("cadence_smooth", null));
    }

    @Test
    public void soundFoldersShowTheirSoundsAndANewOneCanBeMade() throws Exception {
        open(0);
        ListPreference folders = (ListPreference) pref("sound_folder");
        // The entries are sorted because the order of a folder listing is not fixed.
        String[] names = Arrays.stream(folders.getEntries()).map(CharSequence::toString).sorted().toArray(String[]::new);
        assertEquals("[ask, mtb, rdc, snb, trr, xcs]", Arrays.toString(names));

        // A new folder name joins the list, while an existing name is refused with a toast.
        assertTrue(type("sound_folder_new", "mine"));
        assertTrue(Arrays.asList(folders.getEntryValues()).contains("mine"));
        assertFalse(type("sound_folder_new", "mtb"));
        assertEquals("The folder mtb already exists", ShadowToast.getTextOfLatestToast());

        // One sound is copied into the new folder. Choosing the folder shows a dialog titled with
        // its name that lists each expected sound as loaded or missing.
        Files.copy(new File(root, "sounds/mtb/cadence2.wav").toPath(), new File(root, "sounds/mine/cadence2.wav").toPath());
        assertTrue(folders.getOnPreferenceChangeListener().onPreferenceChange(folders, "mine"));
        host.idle();
        assertEquals("mine", shadowOf(dialog()).getTitle().toString());
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Active VeloTones\u00ae in AlpineSport/sounds/mine\n\n"
                + "cadence1 missing\ncadence2.wav loaded\ncadence3 missing\ncoasting1 missing\n"));
    }

    @Test
    public void aboutShowsTheVersionAndMasterResetRestoresTheDefaults() {
        open(0);
        // The click listener is called directly, as a tap would call it.
        pref("about").getOnPreferenceClickListener().onPreferenceClick(pref("about"));
        host.idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("AlpineSport 1.7\n"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(type("refresh_rate", "100"));
        // Master reset asks for confirmation first. After OK, the sport's values return to their
        // defaults in the file, in the preference view and in ApplConfig, and a toast confirms it.
        pref("Master reset").getOnPreferenceClickListener().onPreferenceClick(pref("Master reset"));
        host.idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("Master reset", shadowOf(dialog()).getTitle().toString());
        assertEquals(host.app.getString(R.string.settings_reset_message_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("500", sport(0).getString("refresh_rate", null));
        assertEquals("500", ((EditTextPreference) pref("refresh_rate")).getText());
        assertEquals(500, ApplConfig.getUpdateDelay());
    }
}
