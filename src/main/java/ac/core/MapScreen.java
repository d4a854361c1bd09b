/*
 * Shows a recorded trip on a map: it binds to DataService, takes the trip file name from the
 * launching intent, parses the CSV trip log into GeoPoints and draws them with an overlay. Control
 * runs onCreate, then bindDataService, then onServiceConnected, then displayCSVTrip, which
 * installs the map layout only if at least one point was parsed. The activity and the inner
 * TripOverlay share points, alt0, alt1, fileManager and file, and the overlay reads them on every
 * redraw. Each load failure raises the bad-file dialog, whose OK button finishes the activity with
 * RESULT_CANCELED.
 */
package ac.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import somo.android.file.FileManager;
import somo.android.file.Logger;
import somo.android.file.TripStats;
import somo.common.ApplConfig;

public class MapScreen extends MapActivity {
    private static final String TAG = "MapScreen";
    /**
     * Intent extra key whose value is the trip file name later handed to getTripInputStream.
     */
    public static final String TRIP_FILE = "TRIP_FILE";
    private static final int DIALOG_BAD_FILE = 1;
    /**
     * Altitude from the first and last data rows, truncated to int; Integer.MIN_VALUE marks an
     * unparsable altitude and makes the overlay skip both elevation labels.
     */
    int alt0, alt1;
    String file;
    FileManager fileManager;
    /**
     * Track points in file order, filled by displayCSVTrip and walked by TripOverlay.draw on every
     * map redraw.
     */
    ArrayList<GeoPoint> points;
    private static final int DIALOG_MAP_MODE = 2;

    LinearLayout linearLayout;
    MapView mapView;

    private DataService mBoundService;

    private boolean mIsBound;

    /**
     * Loading waits for this callback because fileManager can only be fetched from the bound
     * service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to the concrete binder class.
            mBoundService = ((DataService.LocalBinder)service).getService();
            fileManager = mBoundService.getLifecycleManager().getFileManager();
            // A missing extra goes straight to the bad-file dialog, so no map layout is ever
            // installed.
            file = getIntent().getStringExtra(TRIP_FILE);
            if (file == null) {
                showDialog(DIALOG_BAD_FILE);
            } else {
                displayCSVTrip();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost.
            mBoundService.getLifecycleManager().setAirplaneMode(true, false);
            mBoundService = null;
         }

    };

    GeoPoint lastPoint = null;

    private void bindDataService() {
        // Binds when never bound or when a disconnect cleared the service; mIsBound is set at
        // once, before the connection arrives, so onDestroy unbinds even if onServiceConnected
        // never ran.
        if (! mIsBound || mBoundService == null) {
            // Establish a connection with the service.
            bindService(new Intent(this,
                    DataService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Bind to the service
        bindDataService();
    }

    private void exitOnBadFile() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void onDestroy() {
        // Unbind from service
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    /**
     * The Activity managed-dialog mechanism calls this once per id and reuses the dialog on later
     * showDialog calls.
     */
    protected Dialog onCreateDialog(final int id) {
        AlertDialog alertDialog = null;
        switch (id) {
            case DIALOG_BAD_FILE:
                alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.message_maps_bad_file)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitOnBadFile();
                    }
                }
                )
                .setCancelable(false)
                .create();
                break;
            case DIALOG_MAP_MODE:
                alertDialog = new AlertDialog.Builder(this)
                .setTitle("Map mode")
                .setSingleChoiceItems(R.array.map_mode, mapView.isSatellite() ? 1 : 0,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked on a radio button */
                                switch (whichButton) {
                                    case 0:
                                        mapView.setSatellite(false);
                                        break;
                                    case 1:
                                        mapView.setSatellite(true);
                                        break;
                                    // Street view returns without dismissing, so the dialog stays
                                    // open; the two satellite choices fall through to
                                    // dismissDialog.
                                    case 2:
                                        mapView.setStreetView(true);
                                        return;
                                    }
                                dismissDialog(id);
                            }
                        }
                )
                .create();
                break;
        }
        return alertDialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.maps, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_map_mode:
                showDialog(DIALOG_MAP_MODE);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Reads the header to find column positions, then turns each data row into a point and keeps
     * the first and last altitude strings.
     */
    private void displayCSVTrip() {
        points = new ArrayList<GeoPoint>();
        TripOverlay overlay = new TripOverlay();


        FileInputStream is;
        try {
            is = fileManager.getTripInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            showDialog(DIALOG_BAD_FILE);
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;

        // read line
        try {
            // Read header
            line = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // An empty file has neither header nor rows, so it is treated as a bad file.
        if (line == null) {
            // Empty file has no header and no points
            try {
                br.close();
            } catch (IOException e) { }
            showDialog(DIALOG_BAD_FILE);
            return;
        }
        // Header names are trimmed and matched exactly for Latitude and Longitude, while any name
        // containing Altitude matches; unmatched indexes stay 0. Example: header "Time, Latitude,
        // Longitude, GPS Altitude" gives lat=1, lon=2, alt=3.
        String[] tokens = line.split(",");
        byte lat = 0, lon = 0, alt = 0;

        // Store indexes
        int idx = 0;
        // If several columns contain Altitude, the last one wins because later matches overwrite
        // alt.
        for (byte i = 0; i < tokens.length; i++) {
            String col = tokens[i].trim();
            if (col.equals("Latitude")) {
                lat = i;
            } else if (col.equals("Longitude")) {
                lon = i;
            } else if (col.contains("Altitude")) {
                alt = i;
            }
        }

        try {
            String alt0s = null, alt1s = null;
            while ((line = br.readLine()) != null) {
                try {
                    tokens = line.split(",");
                    // Rows with fewer than alt+1 fields are skipped; any other index or number
                    // error is caught below and logged, so one bad row does not stop the read.
                    if (tokens.length < alt + 1) {
                        continue;
                    }
                    String slat = tokens[lat];
                    String slon = tokens[lon];
                    // alt0s keeps the first value it sees and alt1s is overwritten on every row;
                    // both are taken before the coordinates are parsed, so a row with bad
                    // coordinates still supplies altitude.
                    if (alt0s == null) alt0s = tokens[alt];
                    alt1s = tokens[alt];
                    // GeoPoint takes microdegrees: 47.123456 * 1E6 gives 47123456, and the int
                    // cast truncates toward zero.
                    points.add(new GeoPoint((int) (Double.parseDouble(slat) * 1E6),
                                    (int) (Double.parseDouble(slon) * 1E6)));
                    // idx counts parsed points, so the logged number is how many good rows came
                    // before the failing row.
                    idx++;
                } catch (Throwable t) {
                    Log.e(TAG, "error parsing line " + idx, t);
                }
            }
            // If either altitude string is not a number, both fields become MIN_VALUE, which hides
            // both labels.
            try {
                if (alt0s != null) alt0 =
                        (int) Double.parseDouble(alt0s);
                if (alt1s != null) alt1 =
                        (int) Double.parseDouble(alt1s);
            } catch (NumberFormatException e) {
                alt0 = alt1 = Integer.MIN_VALUE;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close errors are ignored so that cleanup never hides the parse result.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) { }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { }
            }
        }

        // With no points, mapView is never assigned and the bad-file dialog ends the activity.
        if (points.size() < 1) {
            showDialog(DIALOG_BAD_FILE);
        } else {
            setContentView(R.layout.layout_map);
            linearLayout = (LinearLayout) findViewById(R.id.zoomview);
            mapView = (MapView) findViewById(R.id.mapview);
            mapView.setBuiltInZoomControls(true);
            mapView.getOverlays().add(overlay);
            // Zoom is fixed here, while centering waits for the overlay's first draw.
            mapView.getController().setZoom(16);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    protected class TripOverlay extends Overlay {

        /**
         * Lets draw center the map only once, so the user can pan freely afterwards.
         */
        private boolean firstRender = true;

        @Override
        public void draw(Canvas canvas, MapView mv, boolean shadow) {
            super.draw(canvas, mv, shadow);
            Paint paint = new Paint();
            // Centers on the last recorded point, which is where the finish marker is drawn.
            if (firstRender && points != null && points.size() > 0) {
                mv.getController().setCenter(points.get(points.size() - 1));
                firstRender = false;
            }

            paint.setARGB(180, 0, 102, 153);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(5);
            Projection proj = mv.getProjection();

            // f holds an x,y pixel pair for each point; after the loop i equals 2*points.size(),
            // so f[i-2] and f[i-1] are the last point and f[0] and f[1] the first. With 3 points,
            // f has length 6 and the last point sits at f[4] and f[5].
            float[] f = new float[points.size() * 2];
            int i = 0;
            Point point = new Point();
            for (GeoPoint gp : points) {
                proj.toPixels(gp, point);
                f[i++] = point.x;
                f[i++] = point.y;
            }

            canvas.drawPoints(f, paint);
            paint.setStrokeWidth(1);
            paint.setARGB(255, 0, 255, 0);
            // Green circle marks the start point over the thick track dots.
            canvas.drawCircle(f[0], f[1], 5, paint);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            // Each label is drawn twice, first with a thick grey stroked copy and then with a
            // filled copy on top, which gives outlined text.
            Paint paintBackground = new Paint(paint);
            paintBackground.setStyle(Paint.Style.FILL_AND_STROKE);
            paintBackground.setStrokeWidth(4.0f);
            paintBackground.setARGB(255, 80, 80, 80);
            Paint paintText = new Paint(paint);
            paintText.setStyle(Paint.Style.FILL);
            paintText.setARGB(255, 0, 255, 0);
            String unit;
            if (ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC) {
                unit = " m";
            } else {
                unit = " ft";
            }
            // The start label is right-aligned and placed 10 px up and left of the start marker.
            if (alt0 != Integer.MIN_VALUE) {
                ApplConfig.FormattedDistance fd = ApplConfig.formatDistance(alt0, false);
                String dst = fd.getDistance();
                // Cuts the formatted value at its first dot, so "123.4" becomes "123"; a dot at
                // index 0 leaves the string unchanged.
                if (fd.getDistance().indexOf(".") > 0) dst = dst.substring(0, dst.indexOf("."));

                paintBackground.setTextAlign(Paint.Align.RIGHT);
                paintText.setTextAlign(Paint.Align.RIGHT);
                String text = "Start. Elevation " + dst + unit;
                canvas.drawText(text, f[0] - 10, f[1] - 10, paintBackground);
                canvas.drawText(text, f[0] - 10, f[1] - 10, paintText);
            }

            paintText.setTextAlign(Paint.Align.LEFT);
            paintBackground.setTextAlign(Paint.Align.LEFT);
            paint.setARGB(255, 255, 204, 0);
            // Amber circle marks the finish, using the last pair in f.
            canvas.drawCircle(f[i - 2], f[i - 1], 5, paint);
            paintText.setStyle(Paint.Style.FILL);
            paintText.setARGB(255, 255, 204, 0);
            // Checks alt0 although alt1 is shown; both are set to MIN_VALUE together, so the two
            // labels appear or disappear as a pair.
            if (alt0 != Integer.MIN_VALUE) {
                ApplConfig.FormattedDistance fd = ApplConfig.formatDistance(alt1, false);
                String dst = fd.getDistance();
                if (fd.getDistance().indexOf(".") > 0) dst = dst.substring(0, dst.indexOf("."));
                String text = "Finish. Elevation " + dst + unit;
                canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 10,
                        paintBackground);
                canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 10, paintText);
            }

            TripStats tripStats = null;
            try {
                // Stats are read again from the trip file on every draw; a missing file or null
                // stats leaves only the track, the markers and the elevation labels.
                tripStats = Logger.readComment(fileManager.getTripInputStream(file));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Stats not found in TripLog", e);
                return;
            }
            if (tripStats == null) return;
            String text = ApplConfig.formatDistance(tripStats.distance, true) + " for "
                    + ApplConfig.formatTime(tripStats.time);
            // The stats lines are stacked 15 px apart below the finish label, at offsets 25, 40
            // and 55.
            canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 25,
                    paintBackground);
            canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 25, paintText);

            // The speed unit follows the same measuring-unit setting used for the elevation unit.
            if (ApplConfig.getMeasuringUnit() == ApplConfig.MEASURING_UNIT_METRIC) {
                unit = "kmh";
            } else {
                unit = "mph";
            }
            text = "Avg. speed: " + ApplConfig.formatSpeed(tripStats.avgSpeed) + " " + unit;
            canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 40,
                    paintBackground);
            canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 40, paintText);
            text = "Max speed: " + ApplConfig.formatSpeed(tripStats.maxSpeed) + " " + unit;
            canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 55,
                    paintBackground);
            canvas.drawText(text, f[i - 2] + 10, f[i - 1] + 55, paintText);
        }
    }
}
