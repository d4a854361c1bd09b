/*
 * Turns cadence, speed and free-fall readings into sound requests. Caller threads post messages to
 * a Handler owned by a worker thread that runs an Android Looper. That thread builds each Sound,
 * plays it through SoundPoolAdapter, and keeps stream IDs so the air sound can be stopped later.
 * close queues a message that releases the pool and ends the loop.
 */
package somo.android.sound;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import somo.android.file.FileManager;
import somo.common.ApplConfig;
import somo.common.Protocol;

public class SoundEventHandler implements Runnable {
	private static final String TAG = "SoundEventHandler";
	private static final int EVENT_SOUND = 1;
	private static final int EVENT_CLOSE_LISTENER = 2;
	private static final int EVENT_STOP_AIR = 3;
	private SoundFactory factory;
	private SoundPoolAdapter adapter;

	private int currentCadenceIndex = -1;
	private int currentAccelerationIndex = -1;
	private int currentCoastingIndex = -1;
	/**
	 * Stream ID of the playing air sound; it is written on the worker thread and read by caller
	 * threads, and -1 means none yet.
	 */
	private volatile int fallingSound = -1;

	/**
	 * Assigned inside run on the worker thread; every event method and close posts through it.
	 */
	private Handler mHandler;
	private long lastSpeedSoundTimestamp = System.currentTimeMillis();
	private long lastCadenceSoundTimestamp = System.currentTimeMillis();
	private int lastCoastingSound;
	private int lastSound;

	public SoundEventHandler(Context context, FileManager fileManager) {
		this.factory = new SoundFactory(fileManager);
		adapter = new SoundPoolAdapter(context, factory);
		new Thread(this).start();
	}

	public void onCadenceEvent(float cadence) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsCadenceOn()
				&& Protocol.isStarted()) {
			int index = ApplConfig.getCadenceCondition().getIndex(cadence);
			// A changed index plays at once; the same index repeats only after the configured
			// seconds, e.g. a repeat of 5 needs 5000 ms since the last cadence sound.
			if (index != currentCadenceIndex
					|| ApplConfig.getRepeatCadence() * 1000
							+ lastCadenceSoundTimestamp < System
							.currentTimeMillis()) {
				lastCadenceSoundTimestamp = System.currentTimeMillis();
				// arg1 carries the sound type and arg2 the index, which handleMessage reads back.
				Message msg = mHandler.obtainMessage(EVENT_SOUND,
						Sound.TYPE_CADENCE, index);
				mHandler.sendMessage(msg);
				currentCadenceIndex = index;
			}
		}
	}

	public void onPositionEvent(float speed, float acceleration) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsSpeedOn()
				&& Protocol.isStarted()) {
			{
				int index = ApplConfig.getCoastingData().getIndex(speed);
				// Speeds below V0 produce no sound and leave the repeat timer untouched.
				if (speed >= ApplConfig.getV0()) {
					if (index != currentCoastingIndex
							|| ApplConfig.getRepeatSpeed() * 1000
									+ lastSpeedSoundTimestamp < System
									.currentTimeMillis()) {
						lastSpeedSoundTimestamp = System.currentTimeMillis();
						Message msg = mHandler.obtainMessage(EVENT_SOUND,
								Sound.TYPE_COASTING, index);
						mHandler.sendMessage(msg);
						currentCoastingIndex = index;
					}
				}
			}
		}
	}

	public void onFreeFallEvent(boolean started) {
		if (ApplConfig.isSoundsOn() && ApplConfig.isSoundsCadenceOn()
				&& Protocol.isStarted()) {
			int i = started ? Sound.INDEX_AIR : Sound.INDEX_LANDING;
			// The stop is queued before the landing sound, and the looper handles messages in
			// order, so air is cut before landing plays.
			if (!started && fallingSound != -1) {
				Message msg = mHandler.obtainMessage(EVENT_STOP_AIR,
						fallingSound, 0);
				mHandler.sendMessage(msg);
			}

			Message msg = mHandler.obtainMessage(EVENT_SOUND,
					Sound.TYPE_FREE_FALL, i);
			mHandler.sendMessage(msg);
		}
	}	

	/**
	 * Starting an acceleration or coasting sound silences the previous coasting stream.
	 */
	private void stopConcurrentSounds(Sound sound) {
		if (sound.type == Sound.TYPE_ACCELERATION || sound.type == Sound.TYPE_COASTING)
			adapter.stop(lastCoastingSound);
	}

	public void run() {
		Looper.prepare();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {

					switch (msg.what) {

					case EVENT_STOP_AIR:
						adapter.stop(fallingSound);
						break;

					case EVENT_SOUND:
						// The path-less Sound still finds its preloaded pool ID because lookup
						// uses only type and index.
						Sound sound = factory.createMockSound((byte) msg.arg1, (byte) msg.arg2);
						lastSound = adapter.play(sound);
						// Stream IDs are kept so later stop messages can target the coasting or
						// air stream.
						if (msg.arg1 == Sound.TYPE_COASTING) {
							lastCoastingSound = lastSound;
						} else if (msg.arg1 == Sound.TYPE_FREE_FALL && msg.arg2==Sound.INDEX_AIR) {
							fallingSound = lastSound;
						}
						
						break;
						
					case EVENT_CLOSE_LISTENER:
						adapter.close();
						// Quitting the looper lets Looper.loop return, which ends run and the
						// thread.
						Looper.myLooper().quit();
						break;
					}
				} catch (Throwable th) {
				}
			}
		};
		Looper.loop();
	}
	
	public void close() {
		// Posting rather than closing directly keeps the release on the worker thread, after the
		// messages already queued.
		mHandler.obtainMessage(EVENT_CLOSE_LISTENER).sendToTarget();
	};
	
}
