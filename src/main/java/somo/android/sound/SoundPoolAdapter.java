/*
 * Preloads the configured sounds into an Android SoundPool at construction and plays or stops
 * streams on request. The map ties each Sound to its pool sample ID.
 */
package somo.android.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import somo.common.ApplConfig;

public class SoundPoolAdapter {
	private static final String TAG = "SoundPoolAdapter";
	/**
	 * At most 4 streams play at once, on the music stream.
	 */
	private SoundPool pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private final Context context;
	private final SoundFactory factory;
	private final HashMap<Sound, Integer> map = new HashMap<Sound, Integer>();
	DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

	SoundPoolAdapter(Context context, SoundFactory factory) {
		this.factory = factory;
		this.context = context;
		// Loading happens only here, so the sounds match the settings in force at construction.
		if (ApplConfig.isSoundsOn()) {
			if (ApplConfig.isSoundsCadenceOn()) {
				if (ApplConfig.getSport() == ApplConfig.SPORT_DOWNHILL_SKIING
						|| ApplConfig.getSport() == ApplConfig.SPORT_SNOWBOARDING) {
					Sound sound = factory.createSound(Sound.TYPE_FREE_FALL, Sound.INDEX_AIR);
					try {
						// A failed load is swallowed, so that sound simply has no map entry.
						map.put(sound, pool.load(sound.getPath(), 1));
					} catch (Exception e) {
					}
					sound = factory.createSound(Sound.TYPE_FREE_FALL, Sound.INDEX_LANDING);
					try {
						map.put(sound, pool.load(sound.getPath(), 1));
					}
					catch (Exception e) {
					}
				} else {
					for (byte i = 1; i <= ApplConfig.getCadenceCondition().getSize(); i++) {
						Sound sound = factory.createSound(Sound.TYPE_CADENCE,
								i);
						try {
							map.put(sound, pool.load(sound.getPath(), 1));
						}
						catch (Exception e) {
						}
					}
				}
			}

			if (ApplConfig.isSoundsSpeedOn()) {
				for (byte i = 0; i < ApplConfig.getCoastingData().getSize(); i++) {
					Sound sound = factory.createSound(Sound.TYPE_COASTING, i);
					try {
						map.put(sound, pool.load(sound.getPath(), 1));
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	public int play(Sound sound) {
		AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			// A sound missing from the map gives null, which fails on unboxing and is caught, so
			// play returns 0; the same happens after close.
			return  pool.play(map.get(sound), streamVolume, streamVolume, 1, 0,
					1.0f);
		} catch (Throwable th) {
			return 0;
		}
	}	

	public void stop(int streamID) {
		try {
			pool.stop(streamID);
		}
		catch (Exception e) {
			//silently ignore
		}
	}

	public void close() {
		pool.release();
		// After release, stop's call on the null pool fails inside its catch and does nothing.
		pool = null;
	}
}
