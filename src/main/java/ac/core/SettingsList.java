/*
 * Edits the stored settings of the currently selected sport on a preference screen. onCreate reads
 * the sport index from the default preferences and points the preference manager at the file named
 * after that index, so every preference on the inflated sport XML reads from and saves to that
 * file. setListeners registers this activity for changes and clicks. onPreferenceChange rejects
 * invalid values by returning false, and it also creates and selects sound folders. Dialogs are
 * built once in onCreateDialog and refreshed in onPrepareDialog, and masterReset clears the
 * sport's file and rebuilds the screen.
 */
package ac.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import somo.android.file.FileManager;
import somo.common.ApplConfig;
import somo.common.sound.CadenceCondition;
import somo.common.sound.CoastingData;

public class SettingsList extends PreferenceActivity 
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private String TAG = SettingsList.class.getSimpleName();
	
	SettingsManager settingsHandler;
	/**
	 * XML resource of the screen, chosen in onCreate and kept so masterReset can inflate the same
	 * screen again.
	 */
	private int viewId;
	
	private FileManager fileManager;
	/**
	 * Folder named in the sounds dialog. It is set in onCreate and replaced whenever a folder is
	 * picked.
	 */
	private volatile String soundFolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry a serializable FileManager under "FILE_MANAGER". Without
		// it the cast yields null and the next line throws NullPointerException.
		fileManager = (FileManager) getIntent().getSerializableExtra("FILE_MANAGER");
		fileManager.setContext(getApplicationContext());
		
		final SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// The fallback sport is parsed from a string resource, so that resource must hold an
		// integer.
		final int sportIndex = 
				defaultSettings.getInt(
						SettingsManager.PREFERENCE_SPORT, 
						Integer.valueOf(getString(R.string.settings_sport_option_default)));
		
		// This must run before addPreferencesFromResource so the inflated preferences use the
		// per-sport file. For example, sport 2 uses file "2", the same name
		// SettingsManager.setPreferences opens.
		getPreferenceManager().setSharedPreferencesName(String.valueOf(sportIndex));
		
			viewId = getSettingsResource(sportIndex);
			
			// The sport index must lie inside the settings_sport_options array, or this throws
			// ArrayIndexOutOfBoundsException.
			setTitle(getString(R.string.app_name)+": "+getResources().getStringArray(R.array.settings_sport_options)[sportIndex]);
		
		addPreferencesFromResource(viewId);
		
		final SharedPreferences settings = getSharedPreferences(String.valueOf(sportIndex), Context.MODE_PRIVATE);
		
		// Falls back to the sport's default folder name when nothing is stored yet.
		soundFolder = settings.getString(
				getString(R.string.settings_folder), 
				SettingsManager.getDefaultSoundFolder(sportIndex, this));
		
		// Listeners can be attached only after inflation, because findPreference searches the
		// inflated screen.
		setListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void setListeners(){
		
		// findPreference returns null for a key missing from the current XML. Outside the try
		// block that null would throw NullPointerException, so every sport XML needs these keys.
		getPreferenceScreen().findPreference(getString(R.string.settings_vc))
			.setOnPreferenceChangeListener(this);
		
		// cadence preferences are not present in every sport's settings screen
		try {
			getPreferenceScreen().findPreference(getString(R.string.settings_cadence_zones))
				.setOnPreferenceChangeListener(this);
			
			getPreferenceScreen().findPreference(getString(R.string.settings_cadence_smooth))
			.setOnPreferenceChangeListener(this);
		} catch (Exception e) {
			
		}
		
		getPreferenceScreen().findPreference(getString(R.string.settings_refresh_rate))
			.setOnPreferenceChangeListener(this);
		
		getPreferenceScreen().findPreference(getString(R.string.settings_reset))
			.setOnPreferenceClickListener(this);
		
		getPreferenceScreen().findPreference(getString(R.string.settings_folder_node))
			.setOnPreferenceClickListener(this);
		
		getPreferenceScreen().findPreference(getString(R.string.settings_about))
			.setOnPreferenceClickListener(this);
		
		refreshSoundFolder();
		EditTextPreference newFolder = 
			(EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.settings_folder_new));
		// Not persistent, so the typed name only triggers folder creation in onPreferenceChange
		// and is never saved.
		newFolder.setPersistent(false);
		newFolder.setOnPreferenceChangeListener(this);
		
		getPreferenceScreen().findPreference(getString(R.string.settings_folder))
			.setOnPreferenceChangeListener(this);
	}
	
	/**
	 * Asks the file system for the list of sound folders, and update the Lists
	 * preference accordingly.
	 */
	private void refreshSoundFolder() {
		ListPreference folderPref = 
				(ListPreference)getPreferenceScreen().findPreference(getString(R.string.settings_folder));
		// Entries and values are the same array, so the stored value is the folder name itself.
		String[] folders = fileManager.listSoundFolders();
		folderPref.setEntries(folders);
		folderPref.setEntryValues(folders);
	}
	
	/**
	 * Returning false rejects the new value, so it is not saved. Keys with no branch here are
	 * always accepted.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		if (preference.getKey().equals(
				getString(R.string.settings_vc))) {
				try {
					// The CoastingData object is built only to validate the text. Any exception
					// while parsing rejects the value.
					new CoastingData((String) newValue);
				} catch (Exception e) {
					e.printStackTrace(); 
					showError(R.string.validator_vc);
					result = false;
				}
		} else if (preference.getKey().equals(
				getString(R.string.settings_cadence_zones))) {
			try {
				new CadenceCondition((String) newValue);
			} catch (Exception e) {
				showError(R.string.validator_vc);
				result = false;
			}
		} else if (preference.getKey().equals(
				getString(R.string.settings_cadence_smooth))) {
				try {
					// Accepts values in (0, 1]. For example, "0.3" passes, while "0", "1.5" and
					// "abc" are rejected.
					float val = Float.parseFloat((String) newValue);
					if (val <= 0 || val > 1) {
						showError(R.string.validator_cadence_smooth);
						return false;
					}
				} catch (NumberFormatException e) {
					showError(R.string.validator_cadence_smooth);
					return false;
				}
		} else if (preference.getKey().equals(
				getString(R.string.settings_refresh_rate))) {
			try {
				// Accepts 50 to 1000 inclusive. For example, "500" passes, while "20" and "1200"
				// are rejected.
				int val = Integer.parseInt((String) newValue);
				if (val < 50 || val > 1000) {
					showError(R.string.validator_refresh_rate);
					return false;
				}
			} catch (NumberFormatException e) {
				showError(R.string.validator_refresh_rate);
				return false;
			}
		} else if (preference.getKey().equals(
				getString(R.string.settings_folder_new))) {
			final String folder = (String) newValue;
			try {
				// A false result is reported as an existing folder, and an IOException as a bad
				// name. After success the list is reloaded so the new folder can be picked right
				// away.
				if (fileManager.createNewSoundFolder(folder)) {
					refreshSoundFolder();
				} else {
					showError("The folder " + folder + " already exists");
					return false;
				}
			} catch (IOException e) {
				Log.e(TAG, "new folder failed to create", e);
				showError("Invalid folder name");
				return false;
			}
		} else if (preference.getKey().equals(
				getString(R.string.settings_folder))) {
			// The field is updated before showDialog, so onPrepareDialog shows the folder just
			// picked. The value is accepted and then stored.
			soundFolder = (String) newValue;
			showDialog(DIALOG_SOUNDS_LIST);
		}
		
		return result;
	}
	
	private void showError(int messageId) {
		Toast.makeText(SettingsList.this, messageId, Toast.LENGTH_LONG).show();
	}
	
	private void showError(String message) {
		Toast.makeText(SettingsList.this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Reset returns true. Folder node and about open their dialogs but still return false, as do
	 * unknown keys.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(
				getString(R.string.settings_reset))) {
			showDialog(DIALOG_MASTER_RESET);
			return true;
		} else if (preference.getKey().equals(
				getString(R.string.settings_folder_node))) {
			showDialog(DIALOG_SOUNDS_LIST);
		} else if (preference.getKey().equals(
				getString(R.string.settings_about))) {
			showDialog(DIALOG_ABOUT);
		} else {
			return false;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show, whereas onCreateDialog runs once per id. The sounds dialog's title
		// and message are therefore rebuilt here for the current folder.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_SOUNDS_LIST:
			dialog.setTitle(soundFolder);
			StringBuilder message = new StringBuilder();
			message.append("Active VeloTones\u00ae in ");
			message.append(getString(R.string.default_sound_root_folder_name));
			message.append(soundFolder);
			message.append("\n\n");
			// The message is the prefix, the root folder name, the folder, a blank line, and then
			// the FileManager's report on that folder.
			message.append(fileManager.checkSoundFolder(soundFolder));
			((AlertDialog)dialog).setMessage(message);
			break;
		}
	}
	
	/**
	 * Returns null for an id not handled below. The returned dialog is reused by later showDialog
	 * calls for that id.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MASTER_RESET:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.settings_reset)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The toast text is chosen from masterReset's result.
					Toast.makeText(
							SettingsList.this, 
									(masterReset()?R.string.settings_reset_message_ok:R.string.settings_reset_message_failed), 
									Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setMessage(R.string.settings_reset_message)
			.create();
			
			break;
		case DIALOG_SOUNDS_LIST:
			// This title and message are only initial values, because onPrepareDialog overwrites
			// both before each show.
			dialog = new AlertDialog.Builder(this)
			.setTitle(soundFolder)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.setCancelable(false)
			.setMessage(fileManager.checkSoundFolder(soundFolder))
			.create();
			
			break;
		case DIALOG_ABOUT:
			String about = getString(R.string.settings_about_content);
			String versionName = SettingsManager.getVersionName(this);
			// Replaces every "{version}" placeholder in the about text with the package's version
			// name.
			about = about.replace("{version}", versionName);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.settings_about_dialog_title)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.setCancelable(false)
			.setMessage(about)
			.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * The settings XML of a sport; SettingsManager applies its defaults to the sport's file.
	 */
	static int getSettingsResource(int sportIndex) {
		int viewId;
		switch (sportIndex){
			case ApplConfig.SPORT_BIKING: viewId = R.xml.as_settings_biking; break;
			case ApplConfig.SPORT_DOWNHILL_SKIING: viewId = R.xml.as_settings_skiing; break;
			case ApplConfig.SPORT_SNOWBOARDING: viewId = R.xml.as_settings_snowboarding; break;
			case ApplConfig.SPORT_X_SKIING: viewId = R.xml.as_settings_x_skiing; break;
			case ApplConfig.SPORT_TRAIL_RUNNING: viewId = R.xml.as_settings_running; break;
			case ApplConfig.SPORT_ROAD_CYCLING: viewId = R.xml.as_settings_road_cycling; break;
			// Any other index falls back to the snowboarding screen. SettingsManager uses this
			// same mapping to apply defaults.
			default:viewId = R.xml.as_settings_snowboarding;
		}
		return viewId;
	}
	
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_MASTER_RESET = 1;
	private static final int DIALOG_SOUNDS_LIST = 2;
	private static final int DIALOG_ABOUT = 3;
	
	private boolean masterReset(){
		Context context = getBaseContext();
		// This is the per-sport file selected in onCreate.
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		SharedPreferences.Editor spe = prefs.edit();
		spe.clear();
		PreferenceManager.setDefaultValues(context, R.xml.vc_settings, true);
		// The cleared file is committed before the screen is rebuilt, so the re-inflated
		// preferences find no stored values.
		spe.commit();
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(viewId);
		// The new Preference objects have no listeners, so they are attached again.
		setListeners();
		
		return true;
	}
	
}
