package ac.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class DataService extends Service {
	
	private static final String tag = "DataService";

    /**
     * Class for clients to access.  Because we know this service always runs in
     * the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	DataService getService() {
            return DataService.this;
        }
    }

    @Override
    public void onCreate() {
    	// Every new instance, including one the system recreates, counts as new until onStart
    	// runs.
    	newInstance = true;
    	super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        showNotification();
        setNew(false);
    }

    @Override
    public void onDestroy() {
    	// The worker threads outlive the activity and are stopped only here. manager is null if
    	// setup never reached the lifecycle stage.
    	if (manager != null)
    		manager.destroyWorkingThreads();
    	
        // Cancel the persistent notification.
		if (mNM != null)
			mNM.cancelAll();

        // Log that the service stopped.
        Log.d(tag, "AS service destroyed");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and getService hands back this instance directly with
        // no IPC.
        return mBinder;
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
    
    private NotificationManager mNM;
    
    private LifecycleManager manager;

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // Same text for the ticker and the expanded notification
        CharSequence text = "AlpineSport service started";

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, DataScreen.class), 0);
        
        // Set the icon, scrolling text, timestamp, the info for the views that show in the
        // notification panel, and mark the notification as ongoing.
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon_service)
                .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle("AlpineSport service")
                .setContentText(text).setContentIntent(contentIntent).setOngoing(true).build();

        // Send the notification.
        // The app name string id serves as the notification id, used later to cancel.
        mNM.notify(R.string.app_name, notification);
    }
    
    private boolean newInstance = true;
    
    public boolean isNew() {
    	return newInstance;
    }

    public void setNew(boolean newInstance) {
    	this.newInstance = newInstance;
    }

	public void setLifecycleManager(LifecycleManager manager) {
		this.manager = manager;
	}

	public LifecycleManager getLifecycleManager() {
		return manager;
	}
}
