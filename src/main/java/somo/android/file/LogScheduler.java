/*
 * Runs its own looper thread, which handles log start, stop, row writes and shutdown in order, as
 * messages posted by non-blocking public calls. A start notifies every listener, then opens a
 * Logger file when ApplConfig has logging on. A stop takes the trip statistics from GPSListener
 * listeners, closes the log with them and records a history lap under the log file's name. In idle
 * mode a Timer writes location-less rows every second while a log is started, and GPS mode cancels
 * that timer. The constructor blocks until the handler exists, and close blocks until the thread
 * ends.
 */
package somo.android.file;

import ac.core.LifecycleManager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import somo.android.gps.GPSListener;
import somo.common.ApplConfig;
import somo.common.Protocol;

public class LogScheduler implements Runnable {

	private static final String TAG = "LogScheduler";

	/**
	 * Milliseconds; each idle tick also passes it to Protocol.setTime as the elapsed time.
	 */
	private static final int IDLE_LOG_PERIOD = 1000;

	private static final byte ACTION_CLOSE = 1;
	private static final byte ACTION_LOG = 2;
	private static final byte ACTION_START_LOG = 3;
	private static final byte ACTION_STOP_LOG = 4;

	public static final byte MODE_IDLE = 1;
	public static final byte MODE_GPS = 2;

	/**
	 * Volatile because setLogMode writes it from the caller's thread while the timer and looper
	 * threads read it.
	 */
	private volatile byte mode = MODE_IDLE;

	private Timer timer;
	private TimerTask idleTask;

	private String logFolder;

	private Logger log;

	private volatile Handler mHandler;

	/**
	 * Written on the looper thread and read by the timer thread at each tick.
	 */
	private boolean started;

	private List<LogStateListener> listeners;

	private LifecycleManager manager;
	
	private String lastFileName;

	public LogScheduler(String logFolder, LifecycleManager manager) {
		this.logFolder = logFolder;
		this.manager = manager;
		// mHandler exists only after run() has prepared the looper on the new thread, so the
		// constructor waits for it.
		synchronized (this) {
			new Thread(this).start();
			while (mHandler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		listeners = new CopyOnWriteArrayList<LogStateListener>();
	}

	/**
	 * The call is non-blocking
	 */
	public void startLog() {
		mHandler.obtainMessage(ACTION_START_LOG).sendToTarget();
	}

	/**
	 * The call is non-blocking
	 */
	public void stopLog(long time) {
		mHandler.obtainMessage(ACTION_STOP_LOG, Long.valueOf(time))
				.sendToTarget();
	}

	/**
	 * The call is non-blocking
	 */
	public void log() {
		mHandler.obtainMessage(ACTION_LOG).sendToTarget();
	}

	/**
	 * Ends the looper thread once the messages posted before are handled, and the idle timer.
	 * The call blocks until the thread has ended.
	 */
	public void close() {
		mHandler.obtainMessage(ACTION_CLOSE).sendToTarget();
		try {
			mHandler.getLooper().getThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setLogFolder(String logFolder) {
		this.logFolder = logFolder;
	}

	public void setLogMode(byte mode) {
		this.mode = mode;
		if (mode != MODE_IDLE) {
			cancelTimeCount();
		} else {
			scheduleTimeCount(IDLE_LOG_PERIOD);
		}
	}

	public byte getLogMode() {
		return this.mode;
	}

	/**
	 * The call is non-blocking
	 */
	public void registerListener(LogStateListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(LogStateListener listener) {
		listeners.remove(listener);
	}

	public void run() {
		Looper.prepare();
		// Created after Looper.prepare, so the handler is bound to this thread's looper and every
		// message runs here.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ACTION_START_LOG:
					try {
						// Without a folder the start is dropped entirely: no listener is notified,
						// started stays unchanged and no idle timer is scheduled.
						if (logFolder == null){
							break;
						}
						for (LogStateListener l : listeners) {
							l.onLogStart();
						}
						if (ApplConfig.isLogOn()){
							if (log == null) {
								log = new Logger(logFolder);
							}
							lastFileName = log.startLog(null, null);
						} else {
							lastFileName = null;
						}
					} catch (Exception ioex) {
						ioex.printStackTrace();
					}
					// Set even when opening the logger throws; the idle task's log null check then
					// keeps it from writing.
					started = true;
					if (mode == MODE_IDLE) {
						scheduleTimeCount(IDLE_LOG_PERIOD);
					}
					break;
				case ACTION_STOP_LOG:
					TripStats ts = null;
					// Only GPSListener listeners are asked to stop, and when there are several,
					// the last one's statistics win.
					for (LogStateListener l : listeners) {
						if (l instanceof GPSListener){
							ts = l.onLogStop();
						}
					}
					if (log != null) {
						log.stopLog(ts);
					}
					started = false;
					// A lap is recorded only when statistics were returned; its file name is null
					// when logging was off at start.
					if (ts != null) {
						ts.fileName = lastFileName;
						manager.addHistoryLap(ts);
						lastFileName = null;
					}
					break;
				case ACTION_LOG:
					if (log != null) {
						log.log();
					}
					break;
				case ACTION_CLOSE:
					cancelTimeCount();
					// Ends Looper.loop in run, which lets the join in close return.
					Looper.myLooper().quit();
				}
			}
		};
		// Wakes the constructor, which waits until mHandler is set.
		synchronized (this) {
			notifyAll();
		}
		Looper.loop();
	}

	private synchronized void scheduleTimeCount(final int period) {
		// Cancels any previous timer first, so at most one idle task runs. Synchronized, as the GPS
		// thread (setLogMode) and the looper thread (log start) both call it.
		cancelTimeCount();
		idleTask = new TimerTask() {
			public void run() {
				// Rechecked at each tick, because stopping a log or changing the mode does not
				// always cancel the timer.
				if (started && mode == MODE_IDLE && log != null && ApplConfig.isLogOn()) {
					Protocol.setTime(period);
					log.logNoLocation();
				}
			}
		};
		timer = new Timer();
		// First runs after one period, then every period; each call creates a new Timer with its
		// own thread.
		timer.schedule(idleTask, period, period);
	}

	private synchronized void cancelTimeCount() {
		if (idleTask != null) {
			idleTask.cancel();
			idleTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
