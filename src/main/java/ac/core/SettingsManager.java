/*
 * Carries stored settings into static runtime configuration held by ApplConfig, CadenceCalculator
 * and Protocol. Two stores are used. The default preferences hold the chosen sport and the terms
 * flag, and a file named after the sport index holds that sport's settings and odometer. The
 * constructor and setSport call setPreferences, which moves the change listener to that file.
 * readAll pushes every stored key through readPreference, and each later change pushes just its
 * key. dumpOdometer and readOdometer save and restore the total distance.
 */
package ac.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.sound.CadenceCondition;
import somo.common.sound.CoastingData;
import somo.phone.accelerometer.CadenceCalculator;

public class SettingsManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "SettingsManager";
	public static final boolean DEBUG = false;
	public static final boolean DEMO = false;
	
	// id by alpine sport android: "0"
	// id by velocomputer android: "1"
	public static final byte APPLICATION_ID_ALPINESPORT = 0;
	public static final byte APPLICATION_ID_VELOCOMPUTER = 1;
	public static final byte APPLICATION_ID = APPLICATION_ID_ALPINESPORT;
	
	/**
	 * Key in the default preferences holding the sport index. SettingsList reads it as well.
	 */
	public static final String PREFERENCE_SPORT = "SPORT";
	
	private static final String PREFERENCE_TERMS = "TERMS";	
	/**
	 * Stored in the per-sport file, so each sport keeps its own total distance.
	 */
	private static final String PREFERENCE_ODOMETER = "odometer";
	
	private final Context ctx;
	
	private final SharedPreferences defaultSettings;
	
	/**
	 * The current sport's file, replaced on every setPreferences call.
	 */
	private SharedPreferences settings;
	
	public SettingsManager(Context ctx){
		this.ctx = ctx;
		defaultSettings = 
				PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// Selects the stored sport at once, so settings is non-null once construction ends.
		setPreferences(getSport());
	}
	
	/**
	 * Each key is read on its own, and RuntimeExceptions such as NumberFormatException are logged.
	 * One bad value therefore does not stop the rest, and the odometer is still restored at the
	 * end.
	 */
	public void readAll(){
		System.out.println(Thread.currentThread().getName()+ " readAll(): ");
		Map<String, ?> all = settings.getAll();
		// The unit comes first, as the zones and speeds are converted by it.
		final String unit = ctx.getString(R.string.settings_measuring_unit);
		if (all.containsKey(unit))
			readPreference(unit);
		Set<String> set = all.keySet();
		// The unit key is read a second time here, and keys readPreference does not know, such as
		// the odometer, are ignored.
		for (String key : set) {
			try{
				readPreference(key);
			}catch (RuntimeException e) {
				Log.e(TAG, "failed to read "+key, e);
			}
		}
		readOdometer();
	}
	
	public static String getDefaultSoundFolder(final int sport, final Context ctx) {
		String folder; 
		try{
			// An index outside the array, negative or too large, is caught and gives the fallback
			// name.
			folder = ctx.getResources().getStringArray(R.array.title_sport_short)[sport];
		}catch(Exception e){
			folder = ctx.getString(R.string.title_sport_short_ask);
		}
		
		return folder;
	}
	
	public static String getVersionName(final Context context){
		// Returned unchanged when the package lookup fails.
		String versionName = "7";
		try{
			ComponentName comp = new ComponentName(context, SettingsManager.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return versionName;
	}
	
	public static int getVersionCode(final Context context){
		// Returns 0 when the package lookup fails.
		int versionCode = 0;
		try{
			ComponentName comp = new ComponentName(context, SettingsManager.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return versionCode;
	}
	
	/**
	 * Keys are compared with resource strings, and an unmatched key does nothing. The literal
	 * defaults apply only when the key is absent from the file. Parse errors propagate to the
	 * caller, except in the two branches that catch them.
	 */
	public void readPreference(final String key){
		if (key.equals(
				ctx.getString(R.string.settings_measuring_unit))) {
			ApplConfig.setMeasuringUnit(Byte.parseByte(settings.getString(
					key, "1")));
		} else if (key.equals(
				ctx.getString(R.string.settings_folder))) {
			final String defaultFolder = settings.getString(key, 
				getDefaultSoundFolder(getSport(), ctx));
			ApplConfig.setSoundFolder(defaultFolder);
		} else if (key.equals(
				ctx.getString(R.string.settings_v0))) {
			// sports 3 and 4 store a pace instead of a speed
			if (ApplConfig.getSport() == ApplConfig.SPORT_X_SKIING
					|| ApplConfig.getSport() == ApplConfig.SPORT_TRAIL_RUNNING)
			{
				// Pace is turned into speed as 60 / pace. For example, a pace of 5 gives 12, and a
				// pace at or below 0 leaves V0 unchanged.
				final float pace = Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_P0)));
				if (pace > 0)
					ApplConfig.setV0(60/pace);
			} 
			else {
				ApplConfig.setV0(Float.parseFloat(settings.getString(key, "2")));
			}
		} else if (key.equals(
				ctx.getString(R.string.settings_a0))) {
			ApplConfig.setA0(Float.parseFloat(settings.getString(key, "1.5")));
		} else if (key.equals(
				ctx.getString(R.string.settings_a_stp))) {
			ApplConfig.setAstp(Float.parseFloat(settings.getString(key, "1.5")));
		} else if (key.equals(
				ctx.getString(R.string.settings_v0_prec))) {
			ApplConfig.setV0prec(Float.parseFloat(settings.getString(key, "0.1")));
		} else if (key.equals(
				ctx.getString(R.string.settings_t_sleep))) {
			ApplConfig.setT0(Integer.parseInt(settings.getString(key, "10000")));
		} else if (key.equals(
				ctx.getString(R.string.settings_vc_prec))) {
			ApplConfig.setVcprec(Float.parseFloat(settings.getString(key, "0.2")));
		} else if (key.equals(
				ctx.getString(R.string.settings_vc))) {
			try{
				String coasting = settings.getString(key, 
						ctx.getString(ApplConfig.getSport() == ApplConfig.SPORT_X_SKIING
								|| ApplConfig.getSport() == ApplConfig.SPORT_TRAIL_RUNNING
								? R.string.default_pacevc : R.string.default_vc));
				// convert pace values into speeds
				if (ApplConfig.getSport() == ApplConfig.SPORT_X_SKIING
						|| ApplConfig.getSport() == ApplConfig.SPORT_TRAIL_RUNNING)
				{
					final StringBuilder sb = new StringBuilder();
					// Reads floats until the first token that is not one, and converts each. For
					// example, "6 5 4" becomes "10.0 12.0 15.0".
					final Scanner scan = new Scanner(coasting);
					while (scan.hasNextFloat())
						sb.append(60.0f/scan.nextFloat()).append(" ");
					coasting = sb.toString().trim();
				}
				// An invalid coasting string is only printed, and the previous CoastingData stays
				// in place.
				ApplConfig.setCoastingData(new CoastingData(coasting));
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if (key.equals(
				ctx.getString(R.string.settings_refresh_rate))) {
			ApplConfig.setUpdateDelay(Integer.parseInt(settings.getString(key, "500")));
		} else if (key.equals(
				ctx.getString(R.string.settings_cadence_zones))) {
			try{
				// An invalid zones string leaves the previous cadence condition in place.
				ApplConfig.setCadenceCondition(new CadenceCondition(settings.getString(key, "80 95")));
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if (key.equals(
				ctx.getString(R.string.settings_cadence_axis))) {
			CadenceCalculator.setDefaultAxis(Byte.parseByte(settings.getString(
					key, "2")));
		} else if (key.equals(
				ctx.getString(R.string.settings_speed_source))) {
			ApplConfig.setSpeedSource(Byte.parseByte(settings.getString(
					key, "2")));
		} else if (key.equals(
				ctx.getString(R.string.settings_tracking))) {
			ApplConfig.setTracking(settings.getBoolean(key, true));
		} else if (key.equals(
				ctx.getString(R.string.settings_sound))) {
			ApplConfig.setSoundsOn(settings.getBoolean(key, true));
		} else if (key.equals(
				ctx.getString(R.string.settings_sound_cadence_key))) {
			ApplConfig.setSoundsCadenceOn(settings.getBoolean(key, true));
		} else if (key.equals(
				ctx.getString(R.string.settings_sound_speed_key))) {
			ApplConfig.setSoundsSpeedOn(settings.getBoolean(key, true));
		} else if (key.equals(
				ctx.getString(R.string.settings_sound_repeat_cadence_key))) {
			ApplConfig.setRepeatCadence(Integer.parseInt(
					settings.getString(key, ctx.getString(R.string.default_sound_repeat_cadence))));
		} else if (key.equals(
				ctx.getString(R.string.settings_sound_repeat_speed_key))) {
			ApplConfig.setRepeatSpeed(Integer.parseInt(
					settings.getString(key, ctx.getString(R.string.default_sound_repeat_speed))));
		} else if (key.equals(
				ctx.getString(R.string.settings_log))) {
			ApplConfig.setLogOn(settings.getBoolean(key, true));
		} else if (key.equals(
				ctx.getString(R.string.settings_background))) {
			ApplConfig.setColorScheme(Byte.parseByte(settings.getString(key, ctx.getString(R.string.settings_background_bow))));
		} else if (key.equals(
				ctx.getString(R.string.settings_dimming))) {
			ApplConfig.setDimming(settings.getBoolean(key, true));
		} else if (key.equals(
				ctx.getString(R.string.settings_cadence_filter))) {
			CadenceCalculator.setAccelerometerRange(
					Float.parseFloat(settings.getString(key, ctx.getString(R.string.default_cadence_filter))));
		} else if (key.equals(
				ctx.getString(R.string.settings_cadence_smooth))) {
			CadenceCalculator.setSmoothRatio(
					Float.parseFloat(settings.getString(key, "0.3")));
		} else if (key.equals(
				ctx.getString(R.string.settings_accelerometer_zero_g_key))) {
			// stored in units of g
			CadenceCalculator.setZeroG(
					9.81f * Float.parseFloat(settings.getString(key, "0.5")));
		} else if (key.equals(
				ctx.getString(R.string.settings_log_accelerometer_key))) {
			// Unlike the other flags here, this one defaults to false when absent.
			ApplConfig.setAccelerometerLogOn(
					settings.getBoolean(ctx.getString(R.string.settings_log_accelerometer_key), 
							false));
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Called only for the current sport's file, including writes from dumpOdometer, whose key
		// readPreference ignores.
		readPreference(key);
	}
	
	public void dumpOdometer(){
		SharedPreferences.Editor editor = settings.edit();
		// Writes into the current sport's file, so the total is saved per sport. commit writes
		// synchronously.
		editor.putFloat(PREFERENCE_ODOMETER, Protocol.getTotalDistance());
		editor.commit();
	}
	
	public void readOdometer(){
		Protocol.setTotalDistance(settings.getFloat(PREFERENCE_ODOMETER, 0));
	}
	
	public boolean isTermsAccepted() {
		// Kept in the default preferences, so one acceptance covers all sports.
		return defaultSettings.getBoolean(PREFERENCE_TERMS, false);
	}
	
	public void termsAccepted(){
		SharedPreferences.Editor editor = defaultSettings.edit();
		editor.putBoolean(PREFERENCE_TERMS, true);
		editor.commit();
	}
	
	public boolean getAirplaneMode(){
		return settings.getBoolean(ctx.getString(R.string.settings_airplane_mode_key), false);
	}
	
	public byte getSport() {
		// Stored as an int and narrowed to byte.
		return (byte) defaultSettings.getInt(PREFERENCE_SPORT, Integer.valueOf(ctx.getString(R.string.settings_sport_option_default)));
	}
	
	public void setSport(byte sportIndex){
		SharedPreferences.Editor editor = defaultSettings.edit();
		editor.putInt(PREFERENCE_SPORT, sportIndex);
		// Must commit before setPreferences, because setPreferences calls getSport to pick the
		// default folder.
		editor.commit();
		
		setPreferences(sportIndex);
	}

	/**
	 * Switches to the sport's file, filling in its settings XML's defaults where nothing is
	 * stored, listening to it, and sets ApplConfig's sport and sound folder. The other settings
	 * are pushed only by readAll or change callbacks.
	 */
	private void setPreferences(byte sportIndex){
		// The old file stops driving readPreference. On the constructor's call there is no old
		// file yet.
		if (settings != null)
			settings.unregisterOnSharedPreferenceChangeListener(this);
		PreferenceManager.setDefaultValues(ctx, String.valueOf(sportIndex), Context.MODE_PRIVATE,
				SettingsList.getSettingsResource(sportIndex), true);
		settings = ctx.getSharedPreferences(String.valueOf(sportIndex), Context.MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(this);
		
		// Only the sport and sound folder are set here. The other values wait for readAll or a
		// change callback.
		ApplConfig.setSport(sportIndex);
		
		ApplConfig.setSoundFolder(
				settings.getString(
						ctx.getString(R.string.settings_folder), 
						getDefaultSoundFolder(getSport(), ctx)));
	}

}
