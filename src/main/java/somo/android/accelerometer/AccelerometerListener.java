package somo.android.accelerometer;

import ac.core.R;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.LinkedList;

import somo.android.file.FileManager;
import somo.android.file.Logger;
import somo.android.test.TestManager;
import somo.common.ApplConfig;
import somo.phone.accelerometer.AxisCadence;
import somo.phone.accelerometer.CadenceCalculator;
import somo.phone.accelerometer.PowerCalculator;

/**
 * Feeds each accelerometer sample to a worker thread, which updates CadenceCalculator, runs queued
 * log actions and writes one CSV row per sample while logging is on.
 */
public class AccelerometerListener implements SensorEventListener, Runnable {
	private static String TAG = "AccelerometerListener";
	
	public static final byte LOG_START = 1;
	public static final byte LOG_STOP = 0;
	
	private SensorManager mgr;
	private Sensor sensor;
	private float[] values;
	private long timestamp;
	private FileManager fileManager;
	private Logger log;
	private long t0;
	private LinkedList<Byte> queue = new LinkedList<Byte>();
	
	private volatile boolean logStarted = false;
	
	private final Context ctx;
    Thread runner;
    private boolean stopped = false;
    /** True from a sample's hand-over until the worker takes it up. */
    private boolean sampled = false;

	/**
	 * The worker starts right away, and sensor registration happens inside run(), so mgr and
	 * sensor are set only once the thread has begun.
	 */
	public AccelerometerListener(Context context, FileManager fileManager){
		this.ctx = context;
		this.fileManager = fileManager;
		PowerCalculator.setAccelerometerMode(PowerCalculator.ACC_MODE_CADENCE);
		
        runner = new Thread(this);
        runner.start();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void onSensorChanged(SensorEvent event) {
		// Each sample is handed over under this monitor, which the worker holds while it works, and
		// only once the worker has taken up the one before; the event's values are copied, as the
		// sensor may reuse its array.
		synchronized (this) {
			while (sampled) {
				try {
					wait();
				} catch (InterruptedException ex) { }
			}
			values = event.values.clone();
			// Event timestamps are in nanoseconds; this stores milliseconds, e.g. 2500000000 ns
			// becomes 2500 ms.
			timestamp = event.timestamp / (1000*1000) ;
			sampled = true;
			// Wakes the worker blocked in wait(); notify must be called while holding this monitor.
            notify();
        }
	}
	
	/**
	 * Synchronized, so a log row being written is finished before the log stops.
	 */
	public synchronized void close(){
		mgr.unregisterListener(this);
		stopped = true;
		if (logStarted){
			stopLog();
		}
		runner.interrupt();
	}
	
	/**
	 * Actions are queued instead of run directly, so log start and stop happen on the worker
	 * thread between samples.
	 */
	public void pushAction(byte action){
		synchronized (queue) {
			queue.add(Byte.valueOf(action));
		}
	}
	
	public void action(byte action){
		switch (action) {
		case LOG_START:
			startLog();
			break;
		case LOG_STOP:
			stopLog();
			break;
		default:
			break;
		}
	}

	private void startLog(){
		try {
			if (log == null){
				log = new Logger(fileManager.getLogFolder());
			}
			// Row times are relative to the latest sample seen when logging starts.
			t0 = timestamp;
			// The column order must match the order in which testLog appends fields.
			log.startLog("t,x,y,z,cadenceX,cadenceY,cadenceZ,pref,delta,minPrev,maxPrev,status,asc,falling\n", "acc");
			logStarted = true;
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void stopLog(){
		if (log != null){
			log.stopLog(null);
		}
		logStarted = false;
	}
	
	/**
	 * Fields follow the header order; status and asc are multiplied by 100.
	 */
	private void testLog(){
		StringBuffer buff = new StringBuffer();
		buff.append(timestamp - t0);buff.append(",");
		buff.append(values[0]);buff.append(",");
		buff.append(values[1]);buff.append(",");
		buff.append(values[2]);buff.append(",");
		buff.append(CadenceCalculator.getCadence(0));buff.append(",");
		buff.append(CadenceCalculator.getCadence(1));buff.append(",");
		buff.append(CadenceCalculator.getCadence(2));buff.append(",");
		AxisCadence axis = CadenceCalculator.getPreferredAxis();
		buff.append(axis.getAxis());buff.append(",");
		buff.append(axis.getDelta());buff.append(",");
		buff.append(axis.getMinPrev());buff.append(",");
		buff.append(axis.getMaxPrev());buff.append(",");
		buff.append(axis.getStatus()*100);buff.append(",");
		buff.append(axis.isAsc()*100);buff.append(",");
		buff.append(CadenceCalculator.isFreeFall());buff.append("\n");
			
		log.log(buff.toString());
	}
    
    public void run(){
        mgr = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
		sensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The filter preference is stored as a string in the sport's own file; Float.valueOf throws
		// NumberFormatException if it is not numeric.
		float range = Float.valueOf(ctx.getSharedPreferences(String.valueOf(ApplConfig.getSport()), Context.MODE_PRIVATE).getString(ctx.getString(R.string.settings_cadence_filter), ctx.getString(R.string.default_cadence_filter)));
		CadenceCalculator.setAccelerometerRange(range);
		mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		
        while (!stopped) {
            synchronized (this) {
                try {
                	// Blocks until onSensorChanged hands over a sample; an interrupt from close()
                	// lands in the catch, and the loop then checks stopped.
                	while (!sampled) {
                		wait();
                	}
                	sampled = false;
                	notify();
                	// Records the slowest CadenceCalculator.update in TestManager.maxCadenceDelay.
                	long t = System.currentTimeMillis();
                	CadenceCalculator.update(values[0], values[1], values[2], timestamp);
                	long dur = System.currentTimeMillis() - t;
                	if (TestManager.maxCadenceDelay < dur){
                		TestManager.maxCadenceDelay = dur;
                	}
                	// The queue is drained after the update, so a queued start or stop takes
                	// effect at the next sample.
                	synchronized (queue) {
        				while (queue.size() > 0){
        					Byte action = queue.poll();
        					action(action.byteValue());
        				}
        			}
                	// Runs after update, so the row shows the cadence state that includes this
                	// sample.
                	if (logStarted){
            			testLog();
            		}
                } catch (InterruptedException ex) { }
            }
        }
    }
}
