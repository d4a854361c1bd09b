/*
 * Receives GPS fixes on its own looper thread and turns each pair of consecutive fixes into speed,
 * acceleration and distance. It publishes these to the shared Protocol state and adds to trip
 * totals while logging. The constructor starts the thread, and run() registers for updates and
 * creates the handler. onLocationChanged forwards each fix as a message that updateApplication
 * handles on that thread. onLogStart and onLogStop bracket TripStats collection, and close() stops
 * the looper.
 */
package somo.android.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import somo.android.file.LogScheduler;
import somo.android.file.LogStateListener;
import somo.android.file.TripStats;
import somo.android.sound.SoundEventHandler;
import somo.common.ApplConfig;
import somo.common.Protocol;

public class GPSListener implements Runnable, LocationListener, LogStateListener
{
        private static final String TAG = "GPS";

        private static final int LOCATION_UPDATED = 1;
        private static final int CLOSE_LISTENER = 2;

        private final Context ctx;
        /**
         * Previous fix, which is the reference for the next time and distance delta; null until
         * the first fix arrives.
         */
        private Location locationOld;
        private Handler mHandler; 
        private LocationManager mgr;
        private LogScheduler logger;
        /**
         * Set on the second fix and never cleared.
         */
        private boolean active = false;

        private SoundEventHandler soundEventHandler;

        /**
         * Volatile so the looper thread sees log starts and stops made from any thread.
         */
        private volatile boolean logStarted = false;
        private TripStats stats;
        private long startLogTime;
        
        public GPSListener(Context ctx, LogScheduler logger) {
                this.ctx = ctx;
                this.logger = logger;
                
                // Start location handler thread
                new Thread(this).start();
        }
        
        public void registerSoundEventHandler(SoundEventHandler handler) {
    		soundEventHandler = handler;
    	}

    	public void unregisterSoundEventHandler() {
    		soundEventHandler = null;
    	}
        
        public void run() {
                Looper.prepare();
                mgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                // Registers with a minimum time of 0 and a minimum distance of 1 m. Registering on
                // this thread delivers callbacks to this looper once loop() starts.
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, this);
                mHandler = new Handler() {
        			@Override
        			public void handleMessage(Message msg) {
        				switch (msg.what) {
        				case LOCATION_UPDATED: {
            				// Resetting a NaN velocity keeps the acceleration computed from it a
            				// number.
            				if (Float.isNaN(Protocol.getVelocity())) {
            					Protocol.setVelocity(0);
            				}
        					updateApplication((Location) msg.obj);
        					break;
        				}
        				case CLOSE_LISTENER: {
        					// Stopping updates and quitting the loop lets the thread finish.
        					mgr.removeUpdates(GPSListener.this);
        					Looper.myLooper().quit();
        					break;
        				}
        				}
        			}
                };
                Looper.loop();
        }
        
        public void onLogStart() {
        	stats = new TripStats();
        	stats.lap = Protocol.getLap();
        	logStarted = true;
          	startLogTime = System.currentTimeMillis();
        }
        
        public TripStats onLogStop() { 
        if (!logStarted) {
    			return null;
    		}
    		// A trip with no elapsed time keeps avgSpeed at 0. For example, 1000 m over 300000 ms
    		// gives 12.
    		if (stats != null && stats.time > 0) {
    			// km/h from meters and milliseconds
    			stats.avgSpeed = 3600f * stats.distance / stats.time; 
    		}
    		logStarted = false;
    		return stats;
    	}
    	
        /**
         * The first fix only sets the position and is stored; speed, distance and totals start
         * from the second fix.
         */
        private void updateApplication(Location location) {
			long milliseconds = 0;
			float speed = 0;
			float prevSpeed = 0;
			float acceleration = 0f;
			float dist = 0;
			
			Protocol.setPosition(location.getLatitude(), location.getLongitude(), (float)location.getAltitude());
			prevSpeed = Protocol.getVelocity();
			speed = location.getSpeed()*3.6f; // km/h
			if (locationOld != null) {
				active = true;
				logger.setLogMode(LogScheduler.MODE_GPS);
				milliseconds = location.getTime() - locationOld.getTime(); // milisegundos entre posiciones
				Protocol.setTime(milliseconds);
				dist = location.distanceTo(locationOld); // distancia en metros
				// acc: cambio en velocidad (km/h) por milisegundos * 1000 milisegundos
				if (milliseconds > 0) acceleration = (speed - prevSpeed) * 1000f / milliseconds ;
				
				// Above 50 km/h per second, the speed is recomputed from distance over time, so 10
				// m in 1000 ms gives 36 km/h. If the acceleration is still above 50, the fix is
				// marked invalid and velocity and acceleration keep their previous values.
				if (Math.abs(acceleration) > 50.0f) {
					if (milliseconds > 0) {
						// kmh = (metros/1000 * horas = milisegundos / 3600000)
						speed = 3600f * dist / milliseconds;
						acceleration = (speed - prevSpeed) * 1000f / milliseconds;
						if(Math.abs(acceleration) > 50.0f) {
							Protocol.setValidity(Protocol.VALIDITY_SPEED_INVALID);
						} else {
							Protocol.setVelocity(speed);
							Protocol.setAcceleration(acceleration);
							Protocol.setValidity(Protocol.VALIDITY_OK);
						}
					}
				} else {
					Protocol.setValidity(Protocol.VALIDITY_OK);
					Protocol.setVelocity(speed);
					Protocol.setAcceleration(acceleration);
				}

				// For valid fixes, the measured distance is checked against speed times time. For
				// example, 36 km/h over 1000 ms expects 10 m, so a measured 30 m differs by more
				// than 14 and becomes 10.
				if (Protocol.getValidity() != Protocol.VALIDITY_SPEED_INVALID) {
					// Distance in meters expected from the speed
					float v_dist = (speed * milliseconds)/3600f;
					if (Math.abs(dist - v_dist) > 14 ) {
						dist = v_dist;
	                    dist = Math.round( dist );
					}
				}
				// Below V0 the fix counts as standing still: coordinate 0, velocity 0, and no
				// distance added.
				if (Protocol.getVelocity() >= ApplConfig.getV0()) {
	    			Protocol.setCoordinate(dist);
	       			// Running totals grow only while Protocol is started and the fix is valid.
	       			if (Protocol.isStarted() && Protocol.getValidity() == Protocol.VALIDITY_OK) {
	       	    		Protocol.incrementDistance(dist);
	       	    		Protocol.incrementTotalDistance(dist);
	    				Protocol.updateMaxSpeed();
	       			}
	    			Protocol.setUpdated(true);
	    		} else {
	    			Protocol.setUpdated(false);
	    			Protocol.setCoordinate(0);
	    			Protocol.setVelocity(0);
	    		}
				
				if(soundEventHandler != null) {
					soundEventHandler.onPositionEvent(Protocol.getVelocity(), Protocol.getAcceleration());
				}
				
				if (logStarted) {
					// Elapsed time counts every fix after the first, invalid ones too. Distance
					// and max speed count only updated, valid fixes.
					stats.time += Protocol.getTime();
					if (Protocol.isUpdated() && Protocol.getValidity() == Protocol.VALIDITY_OK) {
						stats.distance += Protocol.getCoordinate();
						if (stats.maxSpeed < Protocol.getVelocity()) 
							stats.maxSpeed = Protocol.getVelocity();
					}
					
					// Log
					if (ApplConfig.isLogOn()) {
						logger.log();
					}
				}

			} 
			locationOld = location;
		}

        public void close() {
                // Requires run() to have created mHandler; the close itself runs on the looper
                // thread.
                mHandler.obtainMessage(CLOSE_LISTENER).sendToTarget();
        }

        public void onLocationChanged(Location location) {
                // Hands the fix to the looper thread so that all Protocol updates happen there.
                Message msg = mHandler.obtainMessage(LOCATION_UPDATED, location);
                msg.sendToTarget();
        }

        public void onProviderDisabled(String provider) {
            // The provider state switches the scheduler's log mode; GPS mode is also set on every
            // fix after the first.
            logger.setLogMode(LogScheduler.MODE_IDLE);
        }

        public void onProviderEnabled(String provider) {
            logger.setLogMode(LogScheduler.MODE_GPS);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public boolean isFixed() {
        	return locationOld != null;
        }
        
        public boolean isActive() {
        	return active;
        }
        
}
