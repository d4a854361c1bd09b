/*
 * A value object that names a playable sound by type and index and may carry a file path. Equality
 * and hashing look only at type and index, so a sound without a path still matches the stored one
 * that has a path.
 */
package somo.android.sound;

public class Sound {
	public static final byte TYPE_ACCELERATION = 1;
	/**
	 * Index values are only meaningful within a type: 1 means acceleration here but air for free
	 * fall.
	 */
	public static final byte INDEX_ACCELERATION = 1;
	public static final byte INDEX_DECELERATION = 2;

	public static final byte TYPE_CADENCE = 2;

	public static final byte TYPE_COASTING = 3;
	
	public static final byte TYPE_FREE_FALL = 4;
	public static final byte INDEX_AIR = 1;
	public static final byte INDEX_LANDING = 2;

	
	public final byte type;
	public final byte index;

	private String path;

	Sound(byte type, byte index) {
		this.type = type;
		this.index = index;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Sound) {
			Sound sound = (Sound) o;
			return type == sound.type && index == sound.index;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Addition binds tighter than the shift, so type 3 with index 1 gives 3 << 9 = 1536.
		return type << index + 8;
	}

	@Override
	public String toString() {
		return "Sound {"+type+", "+index+", "+path+"}";
	}
}
