/*
 * Runs the main data screen. onCreate shows a progress dialog and binds to DataService, and the
 * connection callback runs doCreate, a fall-through chain of setup stages: settings, terms, file
 * manager, data folder, LifecycleManager and GUI. A stage that needs the user shows a dialog and
 * stops the chain, and the Accept handler of the terms dialog re-enters the chain at the next
 * stage. Once the GUI stage has run, a background thread posts DataScreenManager.update to the
 * main thread until onStop interrupts it. Menu items, dialogs and button clicks go to the screen
 * manager, to the LifecycleManager (sport change) or to exit, which stops the service and sets the
 * static finished flag.
 */
package ac.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import somo.android.file.FileManager;
import somo.android.layout.DataScreenManager;
import somo.common.ApplConfig;

public class DataScreen extends Activity implements View.OnClickListener {

	private static final String TAG = "DataScreen";
	
	private static final boolean RUN_AS_SERVICE = true;
	
	/**
	 * Entry labels for doCreate's switch, not an order: STAGE_FILE_MANAGER (4) runs before
	 * STAGE_CHECK_SD (5) because the cases are listed in that order.
	 */
	private static final byte STAGE_CHECK_EVALUATION = 1;
	private static final byte STAGE_PREFERENCES = 2;
	private static final byte STAGE_CHECK_TERMS = 3;
	private static final byte STAGE_CHECK_SD = 5;
	private static final byte STAGE_FILE_MANAGER = 4;
	private static final byte STAGE_INIT_DATA = 6;
	private static final byte STAGE_LIFECYCLE_MANAGER = 7;
	private static final byte STAGE_GUI = 8;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SDCARD_MISSING = 0;
	private static final int DIALOG_EVAL_ALERT = 1;
	private static final int DIALOG_EVAL_ALERT2 = 2;
	
	private static final int DIALOG_TERMS = 3;
	
	private static final int DIALOG_EXIT_CONFIRM = 4;
	private static final int DIALOG_SPORT_SELECTOR = 5;
	
	// Eval only stuff
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Picks which evaluation alert is shown and its delay; resumeEval flips it after each alert.
	 */
	private boolean eval1;
	/**
	 * The ApplConfig log and sound flags saved when the evaluation alert fires, so that resumeEval
	 * can restore them.
	 */
	private boolean log;
	private boolean sound;
	
	SettingsManager settings;
	
	/**
	 * Static, so it keeps its value across activity instances in the same process; only exit sets
	 * it.
	 */
	private static boolean finished = false;
	
	private FileManager fileManager;
	private LifecycleManager manager;
	private DataScreenManager screenManager;
	
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	
	ProgressDialog progress;
	
	/**
	 * Posted by the screen update thread so that DataScreenManager touches its views only on the
	 * main thread.
	 */
	private final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	screenManager.update();
        }
    };
    
	private DataService mBoundService;
	/**
	 * Set as soon as bindService is called, before the connection arrives.
	 */
	private boolean mIsBound;
	
	public static boolean isFinished() {
		return finished;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		
		// isNew stays true until the service's onStart runs, which happens only after the
		// startService call below. The first connection starts the service so it keeps running
		// when unbound, then does the full setup, as does a connection while the service holds no
		// LifecycleManager yet (an earlier screen stopped at a dialog). Later connections reuse
		// the LifecycleManager the service already holds and only rebuild the screen.
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The cast works only because the service hands out its in-process LocalBinder.
			mBoundService = ((DataService.LocalBinder)service).getService();

			if (mBoundService.isNew() || mBoundService.getLifecycleManager() == null)
			{
				// startService leads to the service's onStart, which clears isNew, so later
				// bindings take the else branch while the service lives.
				startService(new Intent(DataScreen.this, DataService.class));
				doCreate(STAGE_CHECK_EVALUATION);

			}
			else 
			{
				// The screen takes the settings from the shared manager, so the screen and the
				// worker threads use one SettingsManager.
				manager = mBoundService.getLifecycleManager();
				settings = manager.getSettingsManager();
				fileManager = manager.getFileManager();
				doCreate(STAGE_INIT_DATA);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBoundService = null;
		}
	};

	private void bindDataService() {
		// Binds again when the service reference was dropped by onServiceDisconnected, even if
		// mIsBound is still true.
		if (!mIsBound || mBoundService == null)
		{
			bindService(new Intent(DataScreen.this, 
					DataService.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}
	
	private void unbindDataService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dismissed by the GUI stage, or by onDestroy if setup never gets that far.
		progress = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		bindDataService();
	}
	
	/**
	 * Each case leaves out break on purpose, so entering at one stage runs every later stage. For
	 * example, STAGE_CHECK_EVALUATION with the terms accepted and the data folder ready runs
	 * settings, file manager, LifecycleManager and GUI, while STAGE_INIT_DATA runs only the GUI
	 * part. A break appears only where a dialog takes over.
	 */
	private void doCreate(byte stage) {
		switch (stage) {
		case STAGE_CHECK_EVALUATION:
		case STAGE_PREFERENCES:
			// A new SettingsManager reads the stored values before the terms check reads them.
			settings = new SettingsManager(getApplicationContext());
			settings.readAll();
		case STAGE_CHECK_TERMS:
			if (!settings.isTermsAccepted()) {
				// Setup pauses here; the terms dialog's Accept re-enters at STAGE_FILE_MANAGER.
				showDialog(DIALOG_TERMS);
				break;
			}
		case STAGE_FILE_MANAGER:
			fileManager = new FileManager(getApplicationContext());
		case STAGE_CHECK_SD:
			if (!fileManager.initDataFolder()) {
				// The SD card dialog offers only OK, which exits, so setup does not go on from
				// here.
				showDialog(DIALOG_SDCARD_MISSING);
				break;
			}
		case STAGE_LIFECYCLE_MANAGER:
			manager = new LifecycleManager(getApplicationContext());
		    manager.setSettingsManager(settings); 
		    manager.setFileManager(fileManager);
		    // The service gets the manager before the worker threads start, so a later screen can
		    // reuse it and the service's onDestroy can tear it down.
		    mBoundService.setLifecycleManager(manager);
		    manager.createWorkerThreads();
		case STAGE_INIT_DATA:
	    case STAGE_GUI:
			// GUI screen manager
			View screen = getLayoutInflater().inflate(R.layout.data_screen, null);
		    setContentView(screen);
		    screenManager = new DataScreenManager(this, screen, manager);

		    customizeScreen();
		    
		    // starts GUI update thread
		    startScreenUpdate();
		    
			if (progress != null) {
				progress.dismiss();
				// Clearing the field keeps onDestroy from dismissing it again.
				progress = null;
			}
		    break;
		default:
			break;
		}
	}
	
	private void customizeScreen() {
		// The screen is kept on only while dimming is off.
		screenManager.setKeepScreenOn(!ApplConfig.isDimming());
		screenManager.customizeTitles();
		// The sport value is used directly as an index into settings_sport_options, so sport
		// numbers must follow that array's order; sport 0 shows the first entry.
		setTitle(getString(R.string.app_name) + ": "
				+ getResources().getStringArray(R.array.settings_sport_options)[ApplConfig.getSport()]);
	}
		
	@Override
	protected void onDestroy() {
		// Null when setup stopped before the GUI stage.
		if (screenManager != null)
			screenManager.close();
		// Setup ended before the GUI stage (terms declined, no SD card) leaves the progress up.
		if (progress != null)
			progress.dismiss();

		// Only unbinds. The started service keeps running unless exit has stopped it.
		unbindDataService();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		// Until doCreate has reached the GUI stage (a terms or SD card dialog is up, or the service
		// is not connected yet) there is nothing to refresh; that stage starts the screen update.
		// Settings are re-read because another activity, such as the settings list, may have
		// changed them. The running total is saved first, as readAll reads the stored odometer
		// over it.
		if (screenManager == null) {
			super.onRestart();
			return;
		}
		settings.dumpOdometer();
		settings.readAll();
		customizeScreen();

		// screen update thread
		startScreenUpdate();
		// firstrun is false here, so the flag recorded at creation about airplane mode already
		// being on is kept.
		manager.setAirplaneMode(true, false);
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stop screen update thread
		stopScreenUpdate();
	}

	private void showSportSelector() {
		showDialog(DIALOG_SPORT_SELECTOR);
	}
	
	/**
	 * The odometer is saved before setSport and readAll so that re-reading does not overwrite the
	 * running total; the manager then rebuilds its sport-dependent sound parts.
	 */
	private void selectSport(byte sport) {
		settings.dumpOdometer();
		settings.setSport(sport);
		settings.readAll();
		screenManager.stop();
		screenManager.reset();
		customizeScreen();
		manager.handleChangeSport();
	}
	
	/**
	 * Schedules a one-shot alert. On the timer thread it saves and switches off logging and
	 * sounds, then posts the dialog to the main thread, because showDialog must run there.
	 */
	private void scheduleEvalAlert()
	{
		timerTask = new TimerTask()
		{
			public void run()
			{
				log = ApplConfig.isLogOn();
				ApplConfig.setLogOn(false);
				sound = ApplConfig.isSoundsOn();
				ApplConfig.setSoundsOn(false);

				mHandler.post(new Runnable() {
					
					public void run() {
						if (eval1)
							showDialog(DIALOG_EVAL_ALERT2);
						else	
							showDialog(DIALOG_EVAL_ALERT);
					}
				});
			}
		};

		timer = new Timer();
		// If eval1 is true the alert comes after 10,000 ms; otherwise after 60000 * 5 = 300,000 ms
		// (5 minutes).
		long delay = eval1? 10000 : 60000 * 5;
		timer.schedule(timerTask, delay);
	}

	/**
	 * The null checks let this run when nothing is scheduled, and clearing both fields lets a
	 * later call schedule afresh.
	 */
	private void cancelEvalAlert()
	{
		if (timerTask != null)
		{
			timerTask.cancel();
		}
		
		timerTask = null;
		
		if (timer != null)
		{
			timer.cancel();
		}
		
		timer = null;
	}
	
	/**
	 * Restores the flags saved when the alert fired, then flips eval1 so the next alert uses the
	 * other dialog and delay.
	 */
	private void resumeEval()
	{
		ApplConfig.setSoundsOn(sound);
		ApplConfig.setLogOn(log);
		eval1 = !eval1;
		scheduleEvalAlert();	
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// The framework calls this once per id and reuses the dialog afterwards. Ids without a
		// case return null.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id)
		{
		case DIALOG_SDCARD_MISSING:
				builder = new AlertDialog.Builder(DataScreen.this)
					.setTitle(R.string.message_insert_sdcard)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							exit();
						}
					}).setCancelable(false);
			dialog = builder.create();
	    	break;
	    case DIALOG_EVAL_ALERT2:
	    	builder = new AlertDialog.Builder(DataScreen.this)
			.setMessage(R.string.message_eval_alert2)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exit();
				}
			}).setCancelable(false);
			dialog = builder.create();
	    	break;
    	case DIALOG_TERMS:
    		builder = new AlertDialog.Builder(DataScreen.this)
			.setTitle(R.string.terms_title)
			.setMessage(Html.fromHtml(getString(R.string.terms_message)).toString())
			.setCancelable(false)
			.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Records acceptance and resumes setup after the terms check, without
					// re-reading the settings.
					settings.termsAccepted();
					doCreate(STAGE_FILE_MANAGER);
				}
			}).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			});
			dialog = builder.create();
    		break;
    	case DIALOG_EXIT_CONFIRM:
			builder = new AlertDialog.Builder(DataScreen.this)
			.setTitle(R.string.message_exit_confirm)
			.setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The screen manager is stopped before exit stops the service.
					screenManager.stop();
					exit();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {		
				}
			});
			dialog = builder.create();
			break;
    	case DIALOG_SPORT_SELECTOR: 
    		builder = new AlertDialog.Builder(DataScreen.this)
    		.setTitle(R.string.settings_sport_title)
			.setSingleChoiceItems(R.array.settings_sport_options, settings.getSport(), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(id);
							// The clicked item's position becomes the sport number, matching how
							// customizeScreen indexes the same array.
							selectSport((byte)whichButton);
						}
					});
			
			dialog = builder.create();
			break;
		}

		return dialog;
	}
		
	//------------------------------------------
	// MENU
	//------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			openSettings();
			handled = true;
			break;
		case R.id.menu_maps:
			// No file is preselected, so the SELECTED_FILE extra is null.
			startTripListActivity(null);
			handled = true;
			break;
		case R.id.menu_sport:
			showSportSelector();
			handled = true;
			break;
		case R.id.menu_exit:
			showDialog(DIALOG_EXIT_CONFIRM);
			handled = true;
			break;
		}
		
		return handled;
	}
	
    public void startTripListActivity(String filename) {
    	Intent intent = new Intent(DataScreen.this, TripList.class);
    	// putExtra needs FileManager to be Parcelable or Serializable for this overload to
    	// compile.
    	intent.putExtra("FILE_MANAGER", fileManager);
    	intent.putExtra("SELECTED_FILE", filename);
    	startActivity(intent);
    }
    
    private void exit()
    {
    	// Set before stopService; the service's onDestroy then destroys the manager's worker
    	// threads.
    	finished = true;
    	
    	stopService(new Intent(this, DataService.class));
    	
    	finish();	
    }
	
    private void openSettings() {
    	Intent intent = new Intent(DataScreen.this, SettingsList.class);
    	intent.putExtra("FILE_MANAGER", fileManager);
    	startActivity(intent);
    }
    
	//------------------------------------------
	// SCREEN UPDATE THREAD
	//------------------------------------------

    Thread screenUpdateThread;
    
	/**
	 * The interrupt wakes the thread's sleep, which makes its loop break.
	 */
	private void stopScreenUpdate() {
		if (screenUpdateThread != null)
			screenUpdateThread.interrupt();
	}
	
	/**
	 * Each call starts a new thread and replaces screenUpdateThread. onStop interrupts the previous thread
	 * before onRestart calls this again.
	 */
	private void startScreenUpdate() {
	    // posts screen updates periodically until interrupted
	    final Runnable r = new Runnable() {
	    	
	        public void run() {
	        	
	        	// Each pass posts one update and then sleeps for the configured delay; a delay of
	        	// 1000 ms gives about one refresh per second. An interrupt that lands during post
	        	// stays pending, so the next sleep throws at once.
	        	for (;;) {
	        		mHandler.post(mUpdateResults);
	            
	        		try {
	        			Thread.sleep(ApplConfig.getUpdateDelay());
	        		} catch (InterruptedException ex) {
	        			ex.printStackTrace();
	        			break;
	        		}
				}
	        }
	    };

	    screenUpdateThread = new Thread(r);
	    screenUpdateThread.start();
	}

	public void onClick(View v) {
		// The three control buttons give a 100 ms vibration; taps on the data area and the sport
		// icon do not.
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		switch (v.getId()) {
		case R.id.data:
			screenManager.switchScreen();
			break;
		case R.id.button_reset:
			vibrator.vibrate(100);
			screenManager.reset();
			break;
		case R.id.button_start_stop:
			vibrator.vibrate(100);
			screenManager.toggleStartButton();
			break;
		case R.id.button_lap:
			vibrator.vibrate(100);
			screenManager.incLap();
			break;
		case R.id.sport_icon:
			showSportSelector();
			break;
		}
	}
}
