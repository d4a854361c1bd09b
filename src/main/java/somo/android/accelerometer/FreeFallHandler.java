package somo.android.accelerometer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import somo.android.sound.SoundEventHandler;
import somo.phone.accelerometer.FreeFallListener;

/**
 * Turns free-fall start and end into sound events (true, then false); the start and end times
 * are ignored.
 */
public class FreeFallHandler implements FreeFallListener {
	private static final String TAG = "FreeFallHandler";
	private SoundEventHandler soundHandler;
	
	DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
	
	public FreeFallHandler(SoundEventHandler soundHandler){
		this.soundHandler = soundHandler;
	}
	
	public void onFreeFallFinished(long t) {
		soundHandler.onFreeFallEvent(false);
	}

	public void onFreeFallStarted(long t) {
		soundHandler.onFreeFallEvent(true);
	}

}
