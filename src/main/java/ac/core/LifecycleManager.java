/*
 * Holds the recording components that successive DataScreen instances share through DataService:
 * the sound handler, the accelerometer listener, a cadence timer or a free-fall listener, a
 * LogScheduler with its GPS listener, and a cursor of lap rows. setSettingsManager and
 * setFileManager must be called before createWorkerThreads, which uses the file manager and,
 * through setAirplaneMode, the settings. start and stop bracket a recording and time it.
 * destroyWorkingThreads tears everything down, and handleChangeSport rebuilds only the
 * sport-dependent sound parts. It also offers a lazily built FileUploader and a take-once
 * key/value store.
 */
package ac.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import somo.android.accelerometer.AccelerometerListener;
import somo.android.accelerometer.FreeFallHandler;
import somo.android.file.FileManager;
import somo.android.file.LogScheduler;
import somo.android.file.TripStats;
import somo.android.file.trips.TripListContentProvider;
import somo.android.gps.GPSListener;
import somo.android.layout.CursorChangeListener;
import somo.android.sound.SoundEventHandler;
import somo.common.ApplConfig;
import somo.core.web.FileUploader;
import somo.phone.accelerometer.CadenceCalculator;

/**
 * This middleman class can be used to get a 
 * clean implementation to start, suspend and stop the 
 * various components of the application without messing
 * up the GUI.
 * 
 * Currently implemented strategy:
 * method createWorkerThreads starts the necessary working thread.
 * method start is called on first data recording
 * method stop stops the data recording
 * method destroyWorkingThreads must cleanly stop all the working threads
 * 
 *
 */
public class LifecycleManager {

	private static final String TAG = "LifecycleManager";
	
    private LogScheduler logger;
    
    /**
     * Set by start and read by stop.
     */
    private long startTime;
    
    private GPSListener gps;
    private AccelerometerListener accelerometer;

    private SettingsManager settingsManager;
    private FileManager fileManager;
    
    private SoundEventHandler soundHandler;
    private final Context context;
    
    /**
     * Set only for sports other than snowboarding and downhill skiing; cancelCadenceSounds clears
     * them.
     */
    Timer timer;
	TimerTask cadenceTask;
	
	/**
	 * Replaced, not cleared, by resetLapHistory; listeners learn of the new object through
	 * onCursorChanged.
	 */
	private MatrixCursor lapHistory;
	
	private CursorChangeListener cursorChangeListener;
	/**
	 * Values put here are removed when read by retrieveData.
	 */
	private Map<String, Object> storage;

	private FileUploader fileUploader;
	
	public LifecycleManager(Context context) {
		this.context = context;
		storage = new HashMap<String, Object>();
	}
	
	/**
	 * Snowboarding and downhill skiing get a free-fall listener that drives sounds; other sports
	 * get periodic cadence sounds. The logger is built with the file manager's log folder and this
	 * manager, and it is registered with the GPS listener. firstrun=true records whether airplane
	 * mode was already on.
	 */
	public void createWorkerThreads() {
		soundHandler = new SoundEventHandler(context, fileManager);
	    accelerometer = new AccelerometerListener(context, fileManager);
	    if (ApplConfig.getSport() != ApplConfig.SPORT_SNOWBOARDING
        		&& ApplConfig.getSport() != ApplConfig.SPORT_DOWNHILL_SKIING)
        	scheduleCadenceSounds();
        else
        	CadenceCalculator.registerFreeFallListener(new FreeFallHandler(soundHandler));
	    
	    logger = new LogScheduler(fileManager.getLogFolder(), this);
	    
		gps = new GPSListener(context, logger);
	    gps.registerSoundEventHandler(soundHandler);
	    
	    // registering gps listener
	    logger.registerListener(gps);
	    
	    setAirplaneMode(true, true);
	    
        lapHistory = new MatrixCursor(TripListContentProvider.COLUMN_NAMES);
    }

    public void startWorkerThreads() {
    	
    }
    
	public void destroyWorkingThreads() {

		// The running total is saved before the components close.
		settingsManager.dumpOdometer();
		
	    cancelCadenceSounds();
	    logger.close();
	    logger.unregisterListener(gps);
		
		if (gps != null)
		{
			gps.unregisterSoundEventHandler();
			gps.close();
		}
		
		gps = null;
		
		accelerometer.close();	
		accelerometer = null;
		
		if (soundHandler != null)
			soundHandler.close();
		
		CadenceCalculator.unregisterFreeFallListener();
		
		cancelCadenceSounds();
		// Turns off airplane mode only under the rules in setAirplaneMode.
		setAirplaneMode(false, false);
		lapHistory.close();
	}

	/**
	 * The old sound handler is unhooked from the free-fall source and from GPS before it is
	 * closed, so neither calls a closed handler. The sound folder is updated before the new
	 * handler is built from the file manager. The lap history is emptied because it belongs to the
	 * previous sport.
	 */
	public void handleChangeSport() {
		CadenceCalculator.unregisterFreeFallListener();
		gps.unregisterSoundEventHandler();
		
	    cancelCadenceSounds();
	    
	    soundHandler.close();
	    fileManager.updateSoundFolder();
	    
	    soundHandler = new SoundEventHandler(context, fileManager);
	    gps.registerSoundEventHandler(soundHandler);
	    
	    if (ApplConfig.getSport() != ApplConfig.SPORT_SNOWBOARDING
        		&& ApplConfig.getSport() != ApplConfig.SPORT_DOWNHILL_SKIING)
        	scheduleCadenceSounds();
        else
        	CadenceCalculator.registerFreeFallListener(new FreeFallHandler(soundHandler));
	    
		// Re-applies airplane mode with the current setting, without firstrun.
		setAirplaneMode(true, false);
		resetLapHistory();
	}
	
    /**
     * For sports that use cadence, a new Timer thread reports the current cadence to the sound
     * handler 100 ms after scheduling and then every 350 ms, about 2.9 times a second. Callers
     * that may already have a timer must cancel it first, as handleChangeSport does.
     */
    public void scheduleCadenceSounds() {
    	if (ApplConfig.getSport() != ApplConfig.SPORT_SNOWBOARDING
        	&& ApplConfig.getSport() != ApplConfig.SPORT_DOWNHILL_SKIING)
    	{
	    	cadenceTask = new TimerTask() {
				public void run() {
					soundHandler.onCadenceEvent(CadenceCalculator.getCadence());
				}
			};
			
	    	timer = new Timer();
	    	timer.schedule(cadenceTask, 100L, 350L);
    	}
    }
    
	public void cancelCadenceSounds() {
        
        if (timer != null) 
        {
            timer.cancel();
            timer = null;
        }
        
        if (cadenceTask != null)
        {
        	cadenceTask.cancel();
        	cadenceTask = null;
        }
	}
    
	/**
	 * Whether a log is written depends on the log flag at this moment.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
        
        // Optional CSV trip log
        if (ApplConfig.isLogOn())
        {
        	logger.startLog();
        }
	}

	/**
	 * Returns the milliseconds since the last start. For example, start at 1,000,000 and stop at
	 * 1,090,000 returns 90,000, that is 90 s.
	 */
	public long stop() {
	    // Optional CSV trip log
	    long runTime = System.currentTimeMillis() - startTime;
    	
    	if (ApplConfig.isLogOn())
    	{
    		logger.stopLog(runTime);
    	}
    	
    	return runTime;
	}

    /**
     * The old cursor is closed, so the listener is handed the new one.
     */
    public void resetLapHistory() {
    	lapHistory.close();
        lapHistory = new MatrixCursor(TripListContentProvider.COLUMN_NAMES);
    	if (cursorChangeListener != null)
			cursorChangeListener.onCursorChanged(lapHistory);
    }
    
    public boolean isGPSActive() {
    	// False until createWorkerThreads has built the logger.
    	return logger != null && logger.getLogMode() == LogScheduler.MODE_GPS;
    }

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public FileManager getFileManager() {
		return fileManager;
	}
	
	/**
	 * Built on the first request. The second null check inside the lock stops two threads that
	 * both saw null from each creating one.
	 */
	public FileUploader getFileUploader() {
		if (fileUploader == null)
			synchronized (this) {
				if (fileUploader == null)
					fileUploader = new FileUploader(context);
			}
		
		return fileUploader;
	}
	
	public AccelerometerListener getAccelerometer() {
		return accelerometer;
	}

	public Cursor getLapHistory() {
		return lapHistory;
	}

    private boolean wasAirplaneMode = false;
    private boolean turnedAirplaneModeOn = false;
    public void setAirplaneMode(boolean on, boolean firstrun)
    {
    	boolean airplaneMode = settingsManager.getAirplaneMode();
    	
        try
        {
        	// When the user setting is off, every request becomes "off". For example, setting off
        	// and on=true gives on=false, and the method then returns early unless this class
        	// turned airplane mode on earlier.
        	on = airplaneMode ? on : false;
        	
             // read the airplane mode setting
             boolean isEnabled = Settings.System.getInt(
                  context.getContentResolver(), 
                  Settings.System.AIRPLANE_MODE_ON) != 0;

             // if already enabled and intending to be on then do nothing
        	if (isEnabled && on)
        	{
        		// A mode already on at creation is remembered so that it is never turned off
        		// later.
        		if (firstrun)
        			wasAirplaneMode = true;

        		return; // no need to change
        	}

             // Airplane mode is turned off only if this class turned it on, never if it was
             // already on when the worker threads were created.
             if (!on && (wasAirplaneMode || !turnedAirplaneModeOn))
            	 return;
             
             // Already off, so there is nothing to change.
             if (!on && !isEnabled)
            	 return;

             // toggle airplane mode
        	Settings.System.putInt(
                  context.getContentResolver(), 
                  Settings.System.AIRPLANE_MODE_ON, on? 1 : 0);
        	// For example, setting on and airplane mode off at creation: the value 1 is written
        	// and this flag becomes true. At teardown, wasAirplaneMode is false and this flag is
        	// true, so 0 is written.
        	turnedAirplaneModeOn = on;

             // Broadcasts the change with a "state" extra of 1 or 0.
             Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
             intent.putExtra("state", on ? 1 : 0);
             context.sendBroadcast(intent);
        }
        catch(Exception ex) { }
    }

	public void registerCursorChangeListener(CursorChangeListener listener) {
		cursorChangeListener = listener;
	}

	public void unregisterCursorChangeListener(CursorChangeListener listener) {
		// Clears the listener whatever argument is passed.
		cursorChangeListener = null;
	}

	/**
	 * Adds a five-column row. Lap 7 is labelled "Lap07  <time>  <distance>" and lap 12 "Lap12
	 * ...". Column 4 holds the snapshot's file name. Listeners get onCursorUpdated because the
	 * cursor object stays the same.
	 */
	public void addHistoryLap(TripStats snap) {
		String[] row = new String[5];
		
		// the distance with its unit, e.g. "1.234 km"
		String dist = ApplConfig.formatDistance(snap.distance, true).toString();

		StringBuilder sb = new StringBuilder();
		
		sb.append("Lap")
		  .append(snap.lap < 10 ? "0" : "")
		  .append(snap.lap)
		  .append("  ").append(ApplConfig.formatTime(snap.time))
		  .append("  ").append(dist);
		  
		// The negated current time makes each later lap's value smaller than the one before.
		row[0] = String.valueOf(- System.currentTimeMillis());
		row[1] = sb.toString();
		row[2] = "";
		row[3] = "";
		row[4] = snap.fileName;
		
		lapHistory.addRow(row);
		
		if (cursorChangeListener != null)
			cursorChangeListener.onCursorUpdated();
	}

	public LifecycleManager persistData(String key, Object value) {
		storage.put(key, value);
		// Returns this so that calls can be chained.
		return this;
	}

	public Object retrieveData(String key) {
		// Each value can be read once; a second read of the same key returns null.
		return storage.remove(key);
	}
    
}
