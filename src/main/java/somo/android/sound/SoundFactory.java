/*
 * Maps a sound's type and index to an audio file found through FileManager, and lists the file
 * names a sport needs. Each name is a base word plus a number: cross-country skiing and trail
 * running use stride and pace, other sports use cadence and coasting. getSoundNames builds the
 * same names that createSound looks up.
 */
package somo.android.sound;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import somo.android.file.FileManager;
import somo.common.ApplConfig;

public class SoundFactory {
	public static final HashSet<String> SUPPORTED_SOUND_TYPES = new HashSet<String>(
			Arrays.asList("mp3", "ogg", "amr", "wav"));
	public static final String SOUND_CADENCE = "cadence";
	public static final String SOUND_STRIDE = "stride";
	public static final String SOUND_ACCELERATE = "accelerate";
	public static final String SOUND_DECELERATE = "decelerate";
	public static final String SOUND_COASTING = "coasting";
	public static final String SOUND_PACE = "pace";
	public static final String SOUND_AIR = "air";
	public static final String SOUND_LANDING = "landing";

	private FileManager fileManager;

	public SoundFactory(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	/**
	 * An unmatched type or index, or a file the manager does not find, leaves the path null.
	 */
	public Sound createSound(byte type, byte index) {
		Sound sound = new Sound(type, index);
		File file = null;
		if (type == Sound.TYPE_ACCELERATION) {
			if (index == Sound.INDEX_ACCELERATION) {
				file = fileManager.findSound(SOUND_ACCELERATE);
			} else if (index == Sound.INDEX_DECELERATION) {
				file = fileManager.findSound(SOUND_DECELERATE);
			}
		} else if (type == Sound.TYPE_CADENCE) {
			// The cadence index is used as is: index 2 gives cadence2 or stride2.
			String soundName = (ApplConfig.getSport() == ApplConfig.SPORT_X_SKIING
					|| ApplConfig.getSport() == ApplConfig.SPORT_TRAIL_RUNNING ? SOUND_STRIDE
					: SOUND_CADENCE)
					+ index;
			file = fileManager.findSound(soundName);
		} else if (type == Sound.TYPE_COASTING) {
			// Coasting indices start at 0 while file numbers start at 1, so index 0 looks up
			// coasting1 or pace1.
			String soundName = (ApplConfig.getSport() == ApplConfig.SPORT_X_SKIING
					|| ApplConfig.getSport() == ApplConfig.SPORT_TRAIL_RUNNING ? SOUND_PACE
					: SOUND_COASTING)
					+ (index + 1);
			file = fileManager.findSound(soundName);
		} else if (type == Sound.TYPE_FREE_FALL ) {
			if (index  == Sound.INDEX_AIR)
				file = fileManager.findSound(SOUND_AIR);
			else if(index  == Sound.INDEX_LANDING)
				file = fileManager.findSound(SOUND_LANDING);
		}
		if (file != null) {
			sound.setPath(file.getAbsolutePath());
		}
		return sound;
	}
	
	/**
	 * Skips the file lookup; the result is only good as a lookup key, since equality ignores the
	 * path.
	 */
	public Sound createMockSound(byte type, byte index) {
		Sound sound = new Sound(type, index);
		return sound;
	}

	public static List<String> getSoundNames(byte sport) {
		List<String> soundNames = new ArrayList<String>();
		// Free-fall sports get air and landing instead of numbered cadence sounds.
		if (sport == ApplConfig.SPORT_DOWNHILL_SKIING || sport == ApplConfig.SPORT_SNOWBOARDING) {
			soundNames.add(SOUND_AIR);
			soundNames.add(SOUND_LANDING);
		} else {
			// add stride sounds (cadence)
			for (byte i = 1; i <= ApplConfig.getCadenceCondition().getSize(); i++) {
				// Cadence numbers run from 1 to the condition's size, matching the indices
				// SoundPoolAdapter preloads.
				String soundName = (sport == ApplConfig.SPORT_X_SKIING
						|| sport == ApplConfig.SPORT_TRAIL_RUNNING ? SOUND_STRIDE
						: SOUND_CADENCE)
						+ i;
				soundNames.add(soundName);
			}
		}
		
		// add all pace sounds (coasting)
		for (byte i = 0; i < ApplConfig.getCoastingData().getSize(); i++) {
			// Coasting sounds are listed for every sport, numbered 1 to the size so they match
			// createSound's index + 1.
			String soundName = (sport == ApplConfig.SPORT_X_SKIING
					|| sport == ApplConfig.SPORT_TRAIL_RUNNING ? SOUND_PACE
					: SOUND_COASTING)
					+ (i + 1);
			soundNames.add(soundName);
		}
		return soundNames;
	}
}
