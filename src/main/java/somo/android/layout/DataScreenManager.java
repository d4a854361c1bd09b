/*
 * Binds the data screen's views and keeps them in step with the recorded activity. The constructor
 * looks up each value field, caption, button and image in the parent layout, applies one asset
 * font to the value fields, sends clicks to the DataScreen and attaches the manager's lap history
 * cursor to the trip list. customizeTitles sets captions and the sport icon from the configured
 * sport and unit, and stores the sport byte that update() branches on; until it runs, that byte
 * stays 0. update() reads Protocol, CadenceCalculator and the manager's GPS state and writes
 * formatted values. The start, stop, lap and reset methods keep the start button text, Protocol's
 * started flag and lap count, and the manager's running state in step, and close() ends the cursor
 * listener registration made in the constructor.
 */
package somo.android.layout;

import ac.core.DataScreen;
import ac.core.LifecycleManager;
import ac.core.R;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.DecimalFormat;
import java.util.List;

import somo.android.accelerometer.AccelerometerListener;
import somo.android.file.trips.TripListContentProvider;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.phone.accelerometer.CadenceCalculator;

/**
 * Registered with the LifecycleManager as a cursor listener in the constructor; close() must be
 * called to remove that registration.
 */
public class DataScreenManager implements CursorChangeListener {

	@SuppressWarnings("unused")
	private static final String TAG = DataScreenManager.class.getSimpleName();
	
	private List<ScreenItem> screenItems;
	
	private ViewSwitcher switcher = null;
	
	private TextView speedMod = null;
	private TextView cadence = null;
	private TextView cadenceMod = null;
	private TextView acceleration = null;
	private TextView accelerationMod = null;
	private TextView distance = null;
	private TextView distanceMod = null;
	private TextView time = null;
	private Button buttonReset = null;
	private Button buttonStart = null;
	private Button buttonLap = null;
	private DataScreen context = null;
	private ImageView arrow_dyn = null;
	private ImageView arrow_stat = null;
	
	private TextView avg = null;
	private TextView avg_title = null;
	private TextView diff = null;
	private TextView diff_title = null;
	private TextView alt = null;
	private TextView alt_title = null;
	private TextView odo = null;
	private TextView odo_title = null;
	private TextView max = null;
	private TextView max_title = null;
	private TextView climb = null;
	private TextView climb_title = null;
	
	private ImageView sportIcon = null;
	/**
	 * Sport recorded by the last customizeTitles call; update() compares it against the ApplConfig
	 * sport constants.
	 */
	private byte sport = 0;
	
	/**
	 * Always shows one decimal, e.g. 1.234 becomes "1.2" and 2 becomes "2.0"; used for the g
	 * reading.
	 */
	DecimalFormat nf = new DecimalFormat("0.0");

	private ListView triplist;
	private SimpleCursorAdapter triplistAdapter;
	private LifecycleManager manager;
	
	private View parentScreen;

	private TextView speedInt;
	private TextView speedFrac;
	
	public DataScreenManager(DataScreen context, View parent, LifecycleManager mgr) {
		
        this.context = context;
		this.parentScreen = parent;
		this.manager = mgr;

		// The whole switcher is clickable and reports to the DataScreen's click handler.
		switcher = (ViewSwitcher) parent.findViewById(R.id.data);
		switcher.setClickable(true);
		switcher.setOnClickListener(context);
		
		// Loaded from the app assets and applied only to value fields; captions keep the layout's
		// face.
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/unispace.ttf");

		speedInt = (TextView) parent.findViewById(R.id.speedInt);
		speedInt.setTypeface(font);
		
		speedFrac = (TextView) parent.findViewById(R.id.speedFrac);
		speedFrac.setTypeface(font);
		
		speedMod = (TextView) parent.findViewById(R.id.speedLabel);

		cadence = (TextView) parent.findViewById(R.id.cadence);
		cadence.setTypeface(font);
		cadenceMod = (TextView) parent.findViewById(R.id.cadenceLabel);

		acceleration = (TextView) parent.findViewById(R.id.acceleration);
		acceleration.setTypeface(font);
		accelerationMod = (TextView) parent.findViewById(R.id.accelerationLabel);

		distance = (TextView) parent.findViewById(R.id.distance);
		distance.setTypeface(font);
		distanceMod = (TextView) parent.findViewById(R.id.distanceLabel);
		
		time = (TextView) parent.findViewById(R.id.time);
		time.setTypeface(font);

		buttonReset = (Button) parent.findViewById(R.id.button_reset);
		buttonReset.setOnClickListener(context);
		
		buttonStart = (Button) parent.findViewById(R.id.button_start_stop);
		buttonStart.setOnClickListener(context);

		buttonLap = (Button) parent.findViewById(R.id.button_lap);
		buttonLap.setOnClickListener(context);
		
		// restore previous settings in case of reset
		if (Protocol.getLap() > 0) {
			// A lap already counted, e.g. lap 3 when the screen is rebuilt, restores the "Lap3"
			// caption.
			buttonLap.setText("Lap" + Protocol.getLap());
		}
		else {
			// Disabled only when no lap has been counted and the timer is stopped.
			if (!Protocol.isStarted()) {
				buttonLap.setEnabled(false);
			}
		}
		// The button text doubles as the running state that toggleStartButton and stop read, so it
		// must match Protocol.isStarted() here.
		if (Protocol.isStarted()) {
			buttonStart.setText("Stop");
		}
		
		avg = (TextView) parent.findViewById(R.id.stat_avg);
		avg.setTypeface(font);
		avg_title = (TextView) parent.findViewById(R.id.stat_avg_title);
		
		diff = (TextView) parent.findViewById(R.id.stat_diff);
		diff.setTypeface(font);
		diff_title = (TextView) parent.findViewById(R.id.stat_diff_title);
		
		alt = (TextView) parent.findViewById(R.id.stat_alt);
		alt.setTypeface(font);
		alt_title = (TextView) parent.findViewById(R.id.stat_alt_title);
		
		odo = (TextView) parent.findViewById(R.id.stat_odo);
		odo.setTypeface(font);
		odo_title = (TextView) parent.findViewById(R.id.stat_odo_title);
		
		max = (TextView) parent.findViewById(R.id.stat_max);
		max.setTypeface(font);
		max_title = (TextView) parent.findViewById(R.id.stat_max_title);
		
		climb = (TextView) parent.findViewById(R.id.stat_climb);
		climb.setTypeface(font);
		climb_title = (TextView) parent.findViewById(R.id.stat_climb_title);
		
		arrow_dyn = (ImageView) parent.findViewById(R.id.dyn_arrow);
		arrow_stat = (ImageView) parent.findViewById(R.id.stat_arrow);
		
		sportIcon = (ImageView) parent.findViewById(R.id.sport_icon);
		sportIcon.setOnClickListener(context);

        triplist = (ListView) parent.findViewById(R.id.triplist);
        int[] tripListFields = {R.id.trip_list_main_item1};
        // Maps the provider's second column name into the single text view of each
        // data_screen_trips row, reading rows from the manager's lap history cursor.
        triplistAdapter = new SimpleCursorAdapter(context, 
        		R.layout.data_screen_trips, 
        		mgr.getLapHistory(),
                new String[] {TripListContentProvider.COLUMN_NAMES[1]}, 
                tripListFields);
        triplist.setAdapter(triplistAdapter);
        // Stacking from the bottom with normal transcript mode follows new laps as rows are added,
        // as long as the list is already scrolled to its end.
        triplist.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        triplist.setStackFromBottom(true);
        // Later cursor swaps and updates reach onCursorChanged and onCursorUpdated through this
        // registration.
        mgr.registerCursorChangeListener(this);
        
        parent.setDrawingCacheEnabled(true);
	}
	
	public void customizeTitles() {
		// basic initializations
		initTitles();
		// the acceleration field displays altitude
		accelerationMod.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.stat_alt_m : R.string.stat_alt_ft);
		// default settings; road cycling keeps initTitles' average speed, difference and
		// altitude, which update() fills in for it
		if (ApplConfig.getSport() != ApplConfig.SPORT_ROAD_CYCLING) {
			// Non-road sports relabel these stat captions; the switch below can overwrite them
			// again, e.g. the gravity sports replace the avg and alt titles with max g and air
			// time.
			avg_title.setText(R.string.stat_avg_cadence);
			diff_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
					R.string.stat_avg_kmh : R.string.stat_avg_mph);
			alt_title.setText(R.string.stat_max_cadence);
		}

		// Cached so update() branches on the same sport these captions were built for.
		sport = ApplConfig.getSport();
		// custom title settings
		switch (sport) {
		case ApplConfig.SPORT_BIKING:
			sportIcon.setImageResource(R.drawable.icon_mtb);
			break;
		case ApplConfig.SPORT_DOWNHILL_SKIING:
		case ApplConfig.SPORT_SNOWBOARDING:
			sportIcon.setImageResource(sport == ApplConfig.SPORT_SNOWBOARDING ? 
					R.drawable.icon_snb : R.drawable.icon_ask);
			cadenceMod.setText(R.string.caption_gravity);
			// A static switch in CadenceCalculator, set here only for the two gravity sports.
			CadenceCalculator.setCalculateFall(true);
			avg_title.setText(R.string.stat_max_g);
			alt_title.setText(R.string.stat_air_time);
			climb_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
					R.string.stat_drop_m : R.string.stat_drop_ft);
			break;
		case ApplConfig.SPORT_TRAIL_RUNNING:
			sportIcon.setImageResource(R.drawable.icon_trr);
			// fall through: shares the pace titles
		case ApplConfig.SPORT_X_SKIING:
			// This check is needed because trail running falls through to here. Without it, the trail
			// icon would be replaced.
			if (sport == ApplConfig.SPORT_X_SKIING) {
				sportIcon.setImageResource(R.drawable.icon_xcs);
			}
			// Both pace sports replace the speed caption, matching update(), which turns velocity
			// into a pace for these two sports.
			speedMod.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.caption_pace_kmh : R.string.caption_pace_mph);
			cadenceMod.setText(R.string.caption_stride);
			avg_title.setText(R.string.stat_avg_stride);
			alt_title.setText(R.string.stat_max_stride);
			diff_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.caption_avg_pace_km : R.string.caption_avg_pace_mi);
			max_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.caption_min_pace_km : R.string.caption_min_pace_mi);
			break;
		case ApplConfig.SPORT_ROAD_CYCLING:
			sportIcon.setImageResource(R.drawable.icon_rdc);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every caption is reset first, so a caption that the current sport does not override never
	 * keeps another sport's text. The metric unit selects metric strings and any other unit
	 * imperial ones.
	 */
	private void initTitles() {
        speedMod.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
        		R.string.caption_speed_kmh : R.string.caption_speed_mph);
		accelerationMod.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.caption_acceleration_kmhs : R.string.caption_acceleration_mphs);
		avg_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.stat_avg_kmh : R.string.stat_avg_mph);
		diff_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.stat_diff_kmh : R.string.stat_diff_mph);
        alt_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
        		R.string.stat_alt_m : R.string.stat_alt_ft);
        max_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
        		R.string.stat_max_kmh : R.string.stat_max_mph);
		odo_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
				R.string.stat_odo_km : R.string.stat_odo_mi);
        climb_title.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
        		R.string.stat_climb_m : R.string.stat_climb_ft);
        cadenceMod.setText(R.string.caption_cadence);
        // Starts with the short-distance caption; update() replaces it on each call when
        // formatDistance returns a known modifier.
        distanceMod.setText(ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC ? 
        		R.string.caption_distance_m : R.string.caption_distance_ft);
	}

	/**
	 * Rewrites every value field from current state; captions are left to customizeTitles except
	 * the distance unit, which can change per reading.
	 */
	public void update() {
		// create cached image
		parentScreen.setDrawingCacheEnabled(true);
		
		// Without GPS the speed fields show dashes instead of the last value.
		if (manager.isGPSActive()) {
			if (sport == ApplConfig.SPORT_X_SKIING || sport == ApplConfig.SPORT_TRAIL_RUNNING) { // Velocity is actually pace!
				// At or below V0 the pace, 60 divided by a near-zero speed, would be huge or
				// infinite, so dashes are shown.
				if (Protocol.getVelocity() <= ApplConfig.getV0()) { // pace of a standing user can't be displayed
					speedInt.setText("-");
					speedFrac.setText("-");
				}
				else {
					// A converted speed of 12 gives 60 / 12 = 5.0, split into "5" and the fraction
					// text from getFractionPart.
					final float pace = 60f / ApplConfig.metricToUserUnit(Protocol.getVelocity());
					speedInt.setText("" + (int) Math.floor(pace)); 
					speedFrac.setText(ApplConfig.getFractionPart(pace, 1)); // round to .0
				} 
			}
			else {
				final float userVelocity = ApplConfig.metricToUserUnit(Protocol.getVelocity());
				// Floor gives the whole part, e.g. 23.7 shows "23", and the fraction field
				// supplies the decimal.
				speedInt.setText("" + (int) Math.floor(userVelocity)); 
				speedFrac.setText(ApplConfig.getFractionPart(userVelocity, 1)); // round to .0
			}
		}
		else {
			speedInt.setText("-");
			speedFrac.setText("-");
		}
		
		// acceleration trend arrow
		if (manager.isGPSActive()) {
			// At or below Astp shows down, at or above A0 shows up, anything between a blank
			// spacer; the down test runs first, so it wins if the thresholds overlap.
			if (Protocol.getAcceleration() <= ApplConfig.getAstp()) {
				arrow_dyn.setImageResource(R.drawable.dn);
			}
			else if (Protocol.getAcceleration() >= ApplConfig.getA0()) {
				arrow_dyn.setImageResource(R.drawable.up);
			}
			else {
				arrow_dyn.setImageResource(R.drawable.spacer);
			}
		}
		else {
			arrow_dyn.setImageResource(R.drawable.spacer);
		}
		
		// Read once so that the value shown for non-gravity sports and the value fed to
		// CadenceStats are the same sample.
		final int cad = CadenceCalculator.getCadence();
		if (sport == ApplConfig.SPORT_DOWNHILL_SKIING || sport == ApplConfig.SPORT_SNOWBOARDING) {
			final float cadGs = CadenceCalculator.calculateAbsolute();
			// Dividing by standard gravity shows the reading in g, e.g. 19.6133 becomes "2.0".
			cadence.setText(nf.format(cadGs / 9.80665F));
		}
		else {
			cadence.setText(String.valueOf(cad));
		}
		// Cadence stats only accumulate while the timer runs, so a stopped session's average and
		// max stay as they were.
		if (Protocol.isStarted()) {
			Protocol.CadenceStats.update(cad);
		}
		
		// Unlike the altitude call below, this passes true, and the returned modifier chooses the
		// caption.
		ApplConfig.FormattedDistance fd = ApplConfig.formatDistance(Protocol.getDistance(), true);
		
		// Any other modifier leaves the previous label in place.
		switch (fd.getModifier()) {
		case ApplConfig.FormattedDistance.MOD_M:
			distanceMod.setText(R.string.caption_distance_m);
			break;
		case ApplConfig.FormattedDistance.MOD_KM:
			distanceMod.setText(R.string.caption_distance_km);
			break;
		case ApplConfig.FormattedDistance.MOD_FT:
			distanceMod.setText(R.string.caption_distance_ft);
			break;
		case ApplConfig.FormattedDistance.MOD_MI:
			distanceMod.setText(R.string.caption_distance_mi);
			break;
		default:
			break;
		}
		distance.setText(fd.getDistance());
		
		time.setText(ApplConfig.formatTime(Protocol.getExactTimer()));
		
		// average parameters
		if (sport == ApplConfig.SPORT_ROAD_CYCLING) {
			// Road cycling shows average speed, the gap between current and average speed, and an
			// arrow for the direction of that gap.
			avg.setText(ApplConfig.formatSpeed(Protocol.getAvgSpeed()));
			// difference between current and average speed
			if (manager.isGPSActive()) {
				// The sign is dropped, so 25 against an average of 20 and 15 against 20 both show
				// 5; arrow_stat carries the direction.
				diff.setText(ApplConfig.formatSpeed(Math.abs(Protocol.getVelocity() - Protocol.getAvgSpeed())));
			}
			else {
				diff.setText(ApplConfig.formatSpeed(0f));
			}
			// Equal speeds, including both zero, show the blank spacer.
			if (Protocol.getAvgSpeed() < Protocol.getVelocity()) {
				arrow_stat.setImageResource(R.drawable.up);
			}
			else if (Protocol.getAvgSpeed() > Protocol.getVelocity()) {
				arrow_stat.setImageResource(R.drawable.dn);
			}
			else {
				arrow_stat.setImageResource(R.drawable.spacer);
			}
		}
		else {
			// redefine avg and diff:
			if (sport == ApplConfig.SPORT_DOWNHILL_SKIING || sport == ApplConfig.SPORT_SNOWBOARDING) {
				// max G-force instead of avg
				avg.setText(ApplConfig.formatFloat(CadenceCalculator.getMaxGForce() / 9.80665F));
				alt.setText(String.valueOf(Protocol.getFreeFallTime()));
			}
			else {
				// Other sports show cadence stats collected since the last CadenceStats.reset,
				// which every lap and reset triggers.
				avg.setText(String.valueOf(Protocol.CadenceStats.getAverage()));
				alt.setText(String.valueOf(Protocol.CadenceStats.getMax()));
			}
			
			// diff/avg_pace
			if (sport == ApplConfig.SPORT_X_SKIING || sport == ApplConfig.SPORT_TRAIL_RUNNING) { // use minutes per km/mi
				float avgPace = Protocol.getAvgPace(true); // units are already converted
				// An infinite average pace shows a dash instead of an infinite number.
				if (avgPace == Float.POSITIVE_INFINITY) {
					diff.setText("-");
				}
				else {
					diff.setText(ApplConfig.formatFloat(avgPace));
				}
			}
			else {
				diff.setText(ApplConfig.formatSpeed(Protocol.getAvgSpeed()));
			}
		}
		
		// in the user's unit, converted as the altitude below
		final float userClimb = Float.parseFloat(ApplConfig.formatDistance(Protocol.getClimb(), false).getDistance());
		if (sport == ApplConfig.SPORT_DOWNHILL_SKIING || sport == ApplConfig.SPORT_SNOWBOARDING) {
			// negative value
			climb.setText(String.valueOf(-(int) userClimb));
		}
		else {
			climb.setText(String.valueOf((int) userClimb));
		}
		
		// altitude
		if (manager.isGPSActive()) {
			fd = ApplConfig.formatDistance(Protocol.getPosition().getAltitude(), false); // altitude shouldn't be in miles
			String s = fd.getDistance();
			// Keeps only the digits before the first point, e.g. "412.7" shows "412"; text without
			// a point, or starting with one, is left whole.
			if (fd.getDistance().indexOf(".") > 0) {
				s = s.substring(0, s.indexOf("."));
			}			
			// Non-road sports show altitude in the large acceleration field, which customizeTitles
			// captioned as altitude; road cycling uses the alt stat field.
			if (sport != ApplConfig.SPORT_ROAD_CYCLING) {
				acceleration.setText(s);
			}
			else {
				alt.setText(s);
			}
		}
		else {
			if (sport != ApplConfig.SPORT_ROAD_CYCLING) {
				acceleration.setText("-");
			}
			else {
				alt.setText("-");
			}
		}
		
		// max_pace
		if (sport == ApplConfig.SPORT_X_SKIING || sport == ApplConfig.SPORT_TRAIL_RUNNING) { // use minutes per km/mi
			float minPace = Protocol.getMinPace(true); // units are already converted
			if (minPace == Float.POSITIVE_INFINITY) {
				max.setText("-");
			}
			else {
				max.setText(ApplConfig.formatFloat(minPace));
			}
		}
		else {
			max.setText(ApplConfig.formatSpeed(Protocol.getMaxSpeed())); // Convert to user friendly form
		}
		
		odo.setText(ApplConfig.formatOdometer(Protocol.getTotalDistance()));
		
		// stop cache:
		parentScreen.buildDrawingCache(); // free resources after use
		parentScreen.destroyDrawingCache();
		parentScreen.setDrawingCacheEnabled(false);
	}

	/**
	 * The button text is the state: "Start" begins a session, and any other text goes to stop(),
	 * which acts only on "Stop".
	 */
	public void toggleStartButton() {
		if (buttonStart.getText().equals("Start")) {
			Protocol.setStarted(true);
			// Started is already true, so incLap only counts the lap, restarts the manager and
			// resets cadence stats.
			incLap(); // create first lap, which starts the manager
			if (ApplConfig.isAccelerometerLogOn()) {
				manager.getAccelerometer().pushAction(AccelerometerListener.LOG_START);
			}
			buttonStart.setText("Stop");
		}
		else {
			stop();
		}
	}
	
	/**
	 * Has no effect unless the button reads "Stop", so a second call or a call while stopped
	 * changes nothing.
	 */
	public void stop() {
		if (buttonStart.getText().equals("Stop")) {
			manager.stop();
			if (ApplConfig.isAccelerometerLogOn()) {
				manager.getAccelerometer().pushAction(AccelerometerListener.LOG_STOP);
			}
			Protocol.setStarted(false);
			buttonStart.setText("Start");
		}
	}
	
	/**
	 * Each lap bumps the counter and caption, restarts the manager and clears cadence stats; a lap
	 * while stopped also starts the session.
	 */
	public void incLap() {
		Protocol.incLap();
		buttonLap.setText("Lap" + Protocol.getLap());
		buttonLap.setEnabled(true);
		
		// Stop comes before start so the manager begins the new lap from a stopped state.
		manager.stop();
		manager.start();
		if (!Protocol.isStarted()) {
			buttonStart.setText("Stop");
			Protocol.setStarted(true);
		}
		Protocol.CadenceStats.reset();
	}
	
	/**
	 * After clearing stats and lap history, a running session goes straight into a new lap, while
	 * a stopped one returns the lap button to its disabled "Lap" state.
	 */
	public void reset() {
		Protocol.resetStats();
		manager.resetLapHistory();
		
		if (Protocol.isStarted()) { // do not interrupt active timer
			incLap(); // act as if new lap is pressed
		}
		else {
			buttonLap.setText("Lap");
			buttonLap.setEnabled(false);
			Protocol.CadenceStats.reset();
		}
	}

	public void switchScreen() {
		switcher.showNext();
	}

	public void setKeepScreenOn(boolean b) {
		parentScreen.setKeepScreenOn(b);
	}

	@Override
	public void onCursorChanged(Cursor newCursor) {
		if (triplistAdapter != null) {
			triplistAdapter.changeCursor(newCursor);
		}	
	}
	
	@Override
	public void onCursorUpdated() {
		// Posting defers the scroll until the list has handled the new rows; selecting getCount()
		// aims at the end of the list.
		triplist.post(new Runnable(){
			@Override
			public void run() {
				triplist.setSelection(triplistAdapter.getCount());
			}
		});	
	}
	
	/**
	 * After this the manager no longer delivers cursor changes here; views and adapter are left as
	 * they are.
	 */
	public void close() {
		manager.unregisterCursorChangeListener(this);
	}
}
