/*
 * Notified when a log starts; on stop may return the trip statistics.
 */
package somo.android.file;

public interface LogStateListener {

	void onLogStart();
	
	TripStats onLogStop();
	
}
