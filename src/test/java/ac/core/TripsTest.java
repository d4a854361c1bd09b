/*
 * Runs rides through the app and checks what they leave behind: the CSV trip log and its stats
 * trailer, the idle rows written without GPS, the odometer kept per sport across runs, the trip
 * list's order, sorting and sport filter, and the map screen, which draws a trip or rejects one
 * with no points. Going by the assertions, ride() leaves one logged trip of two 10 m steps a
 * second apart, and trip() finds its file. Logs are read as ISO-8859-1 byte for byte.
 */
package ac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import somo.android.file.Logger;
import somo.android.file.TripStats;
import somo.common.Protocol;

public class TripsTest extends RunningApp {

    @Test
    public void runningWritesTheTripLogWithItsStatsTrailer() throws Exception {
        ride();
        File trip = trip();
        // The name is twelve digits of date and time (yyMMddHHmmss), the two-digit lap 01, then
        // the sport's folder; mtb is sport 0.
        assertTrue(trip.getName(), trip.getName().matches("\\d{12}01_mtb\\.csv"));
        List<String> rows = Files.readAllLines(trip.toPath(), StandardCharsets.ISO_8859_1);
        assertEquals("Time (ms), Distance (m), Speed (kmh), Acceleration (kmh/s), Cadence (rpm), Latitude, Longitude, Altitude(m),", rows.get(0));
        // Rows are 1000 ms and about 10 m apart (0.0000899° of latitude is about 10 m), which
        // gives 36 km/h. The first row's acceleration is 36, going from 0 to 36 in one second; the
        // second row's is 0.
        assertTrue(rows.get(1), rows.get(1).matches("1000,10\\.\\d*,36\\.0,36\\.0,0,46\\.0000899\\d*,7\\.0,1005\\.0,"));
        assertTrue(rows.get(2), rows.get(2).startsWith("1000,10.0,36.0,0.0,0,46.0001798"));

        // 2000 ms and 20 m in the trailer give an average of 36 km/h, equal to the top speed.
        TripStats stats = Logger.readComment(new FileInputStream(trip));
        assertEquals(2000, stats.time);
        assertEquals(20f, stats.distance, 0.1f);
        assertEquals(36f, stats.maxSpeed, 0.01f);
        assertEquals(36f, stats.avgSpeed, 0.1f);
        ListView laps = screen.findViewById(R.id.triplist);
        // Once the ride ends, the data screen's lap list shows the lap's elapsed time and its 20.0
        // m.
        assertTrue(((android.widget.TextView) laps.getAdapter().getView(0, null, laps)).getText().toString()
                .matches("Lap01  00:00:\\d\\d\\.\\d  20\\.0 m"));
    }

    @Test
    public void withoutGpsAnIdleRowComesEachSecondAndExitEndsTheLog() throws Exception {
        sport(0).edit().putBoolean("log", true).commit();
        start(0);
        clickStartStop();
        // Over two seconds at one idle row a second gives at least two rows under the header.
        Thread.sleep(2300);
        File trip = trip();
        shadowOf(screen).clickMenuItem(R.id.menu_exit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        List<String> rows = Files.readAllLines(trip.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(rows.size() >= 3);
        // Without GPS a row holds only the time and cadence 0; distance, speed and position stay
        // empty.
        assertEquals("1000,,,,0,,,,", rows.get(1));
        // Only after exit does the file hold a trailer that readComment can read.
        assertTrue(Logger.readComment(new FileInputStream(trip)) != null);
        long size = trip.length();
        // A second after exit the file size must not change, so no row is still being written.
        Thread.sleep(1200);
        assertEquals(size, trip.length());
    }

    @Test
    public void odometerIsKeptPerSportAcrossRuns() {
        ride();
        shadowOf(screen).clickMenuItem(R.id.menu_sport);
        // Switching to sport 1 and back to sport 0 stores and reloads sport 0's odometer, which
        // holds the 20 m of the ride.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(screen).clickMenuItem(R.id.menu_sport);
        shadowOf(dialog()).clickOnItem(0);
        host.idle();
        assertEquals(20f, Protocol.getTotalDistance(), 0.1f);
        clickStartStop();
        // One more point 10 m further north, 3 s after t0, brings the total to 30 m.
        fix(46.0 + 30 * METRE, 7.0, 1015, 10f, t0 + 3000);
        await(() -> Protocol.getTotalDistance() > 29f);
        // A full activity pause and restart must neither lose nor double the 30 m.
        controller.pause().stop().restart().start().resume();
        assertEquals(30f, Protocol.getTotalDistance(), 0.1f);
        host.shutdown();
        assertEquals(30f, sport(0).getFloat("odometer", 0), 0.1f);
        // After masterReset, the 30 m the next start shows must come from the stored odometer of
        // sport 0.
        Protocol.masterReset();
        host = new Host(root);
        start(0);
        assertEquals(30f, Protocol.getTotalDistance(), 0.1f);
        // The -1 default would show if sport 1 had nothing stored; the switch left a stored 0.
        assertEquals(0f, sport(1).getFloat("odometer", -1), 0f);
    }

    /**
     * Builds the row's view and reads its first text line: the trip's date, time and lap.
     */
    private static String line1(TripList list, int position) {
        ListView view = list.getListView();
        return ((TwoLineListItem) view.getAdapter().getView(position, null, view)).getText1().getText().toString();
    }

    @Test
    public void tripListShowsTripsNewestFirstSortsAndFilters() throws Exception {
        ride();
        File first = trip();
        // 1001011200 plus 0001 is 2010/01/01 12:00:00, lap 01, older than the ride.
        File older = new File(first.getParentFile(), "1001011200" + "0001_mtb.csv");
        Files.copy(first.toPath(), older.toPath());
        File snow = new File(first.getParentFile(), "1001011300" + "0001_snb.csv");
        // A snowboarding trip with a header only; the list still shows it.
        Files.write(snow.toPath(), "Time (ms),\r\n".getBytes());
        TripList list = tripList().get();
        assertEquals("AlpineSport: All trips", list.getTitle().toString());
        int count = list.getListView().getAdapter().getCount();
        // Newest first: the ride's row begins with its year, 20 plus the file name's first two
        // digits.
        assertTrue(line1(list, 0).startsWith("20" + first.getName().substring(0, 2) + "/"));
        assertEquals("2010/01/01 12:00:00 Lap01", line1(list, count - 1));
        ListView view = list.getListView();
        String line2 = ((TwoLineListItem) view.getAdapter().getView(0, null, view)).getText2().getText().toString();
        // The second text line is duration, distance and size in Kb, separated by tabs. The ride's
        // small file rounds down to 0Kb.
        assertTrue(line2, line2.matches("00:00:02\\.0\t20\\.0 m\t0Kb"));

        shadowOf(list).clickMenuItem(R.id.menu_trip_list_sorting);
        // Sorting choice 1 brings the 2010 12:00 trip to the top.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("2010/01/01 12:00:00 Lap01", line1(list, 0));

        // the sport filter keeps the chosen order
        shadowOf(list).clickMenuItem(R.id.menu_sport_triplist);
        // Filter item 6 lists every trip, item 0 only mtb trips and item 2 only snowboarding
        // trips, as the title then shows.
        shadowOf(dialog()).clickOnItem(6);
        assertEquals("2010/01/01 12:00:00 Lap01", line1(list, 0));
        assertEquals("2010/01/01 13:00:00 Lap01", line1(list, 1));
        shadowOf(list).clickMenuItem(R.id.menu_sport_triplist);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("2010/01/01 12:00:00 Lap01", line1(list, 0));
        shadowOf(list).clickMenuItem(R.id.menu_sport_triplist);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("AlpineSport: Snowboarding trips", list.getTitle().toString());
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("2010/01/01 13:00:00 Lap01", line1(list, 0));

        // a log folder that is gone holds no trips
        for (File f : first.getParentFile().listFiles()) {
            f.delete();
        }
        first.getParentFile().delete();
        shadowOf(list).clickMenuItem(R.id.menu_sport_triplist);
        shadowOf(dialog()).clickOnItem(6);
        // With its folder deleted, the list shows no entries.
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingATripOffersViewWhichOpensTheMap() {
        ride();
        TripList list = tripList().get();
        shadowOf(list.getListView()).performItemClick(0);
        // Tapping a trip offers three actions; entry 0 is view.
        assertEquals(3, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(MapScreen.class.getName(), map.getComponent().getClassName());
        // The map receives only the file name. The bad file test below writes its files into
        // root/logs and passes bare names.
        assertEquals(trip().getName(), map.getStringExtra(MapScreen.TRIP_FILE));
    }

    /**
     * Opens MapScreen with a trip file extra, then runs the queued work so its overlays or dialogs
     * exist before return.
     */
    private MapScreen map(String file) {
        Intent intent = new Intent(host.app, MapScreen.class).putExtra(MapScreen.TRIP_FILE, file);
        MapScreen map = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
        host.idle();
        return map;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapDrawsTheTrackWithStartAndFinish() {
        ride();
        MapScreen map = map(trip().getName());
        MapView view = map.findViewById(R.id.mapview);
        assertEquals(1, view.getOverlays().size());
        // Native graphics mode makes the bitmap hold real pixels for the colour checks.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.draw(new Canvas(bitmap)); // the first draw centres the map on the finish
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        // OR-ing in 0xFF000000 forces full alpha so only RGB is compared. The centre pixel must be
        // the finish marker's colour.
        assertEquals(Color.rgb(255, 204, 0), bitmap.getPixel(cx, cy) | 0xFF000000);
        // the start, 10 m south of the finish at zoom 16: about 4 pixels
        assertEquals(Color.rgb(0, 255, 0), bitmap.getPixel(cx, cy + 7) | 0xFF000000);

        shadowOf(map).clickMenuItem(R.id.menu_map_mode);
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(view.isSatellite());
        shadowOf(map).clickMenuItem(R.id.menu_map_mode);
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(view.isStreetView());
        // After street view mode is chosen, a dialog is still showing.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void aTripWithoutPointsShowsTheBadFileDialog() throws Exception {
        start(0);
        File logs = new File(root, "logs");
        // An empty file and a header with no rows both leave the map no points to draw.
        Files.write(new File(logs, "empty.csv").toPath(), new byte[0]);
        Files.write(new File(logs, "header.csv").toPath(), "Time (ms), Latitude, Longitude, Altitude(m),\r\n".getBytes());
        for (String name : new String[] {"empty.csv", "header.csv"}) {
            MapScreen map = map(name);
            assertEquals(host.app.getString(R.string.message_maps_bad_file), shadowOf(dialog()).getTitle().toString());
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            assertTrue(map.isFinishing());
            // Accepting the bad file dialog finishes the map with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        }
    }
}
