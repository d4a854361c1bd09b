/*
 * Checks the trip list's upload and upload-and-tweet actions against an UploadServer run in this
 * JVM on a local port. A server starts before each test and stops after it. The tests tap the
 * first trip, choose an action (1 uploads, 2 uploads and tweets), then read the dialog that
 * follows the progress dialog. The tweet path goes out to a browser authorization, comes back
 * through an intent that resolves to TripList, and then the upload resumes.
 */
package ac.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.UploadServer;
import somo.core.web.FileUploader;

public class UploadTest extends RunningApp {

    /** The stand-in's port on this machine; the upload.server property points the app at it. */
    private static final int PORT = port();

    /**
     * Reuses an upload.server property that is already set, or else binds port 0 to get a free
     * port and sets the property itself.
     */
    private static int port() {
        String server = System.getProperty("upload.server");
        if (server != null) {
            return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            // This runs in the static initializer, before any test starts the app, so the app sees
            // this address.
            System.setProperty("upload.server", "http://127.0.0.1:" + socket.getLocalPort());
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            // A failed bind stops the class from loading, which fails every test here.
            throw new AssertionError(e);
        }
    }

    private UploadServer server;
    private TripList list;

    @Before
    public void serve() throws Exception {
        server = new UploadServer(PORT, FileUploader.UPLOAD_URL);
    }

    @After
    public void unserve() {
        server.stop();
    }

    /** Picks an action for the first trip of the list. */
    private void pick(int action) {
        // The list is built once per test and reused, so later picks and getNextStartedActivity
        // look at the same activity.
        if (list == null) {
            list = tripList().get();
        }
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(dialog()).clickOnItem(action);
        host.idle();
    }

    /** Picks an action for the first trip of the list, and waits for the answer's dialog. */
    private String act(int action) {
        pick(action);
        return answer();
    }

    private String answer() {
        // A progress dialog shows first; waiting until the latest dialog is a shown non-progress
        // dialog yields the final message.
        await(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing());
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    @Test
    public void aTripWithoutGpsDistanceHasNoGpsData() {
        sport(0).edit().putBoolean("log", true).commit();
        start(0);
        clickStartStop();
        // Waits until a log file exists before stopping the ride.
        await(() -> trips().size() > 0);
        clickStartStop();
        ListView laps = screen.findViewById(R.id.triplist);
        await(() -> laps.getAdapter().getCount() == 1);
        // A trip with no GPS distance is refused before anything is sent.
        assertEquals(host.app.getString(R.string.triplist_no_gps_data), act(1));
    }

    @Test
    public void theVersionCheckStaysInForce() {
        ride();
        // With no current version declared, the server's version check refuses the trip, so
        // nothing is stored.
        assertEquals(host.app.getString(R.string.triplist_version_expired), act(1));
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void noServerOrNoDeviceIdIsAFailedConnection() {
        ride();
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id counts as a failed connection, the same as a stopped server below.
        shadowOf(phone).setDeviceId(null);
        assertEquals(host.app.getString(R.string.triplist_upload_fail_connection), act(1));
        shadowOf(phone).setDeviceId(Host.DEVICE_ID);
        server.stop();
        assertEquals(host.app.getString(R.string.triplist_upload_fail_connection), act(1));
    }

    @Test
    public void uploadStoresTheTripAndShowsItsLink() throws Exception {
        // Declaring version 7 current lets the check pass, as the uploaded message shows.
        server.declareCurrentVersion("7");
        ride();
        // Each upload gets the server's next link: as0001, then as0002.
        assertEquals("The trip is uploaded: http://bit.ly/as0001", act(1));
        UploadServer.Upload upload = server.uploads().get(0);
        assertEquals("trip", upload.endpoint);
        // The stored part named file1 must equal the log byte for byte.
        assertArrayEquals(Files.readAllBytes(trip().toPath()), upload.files.get("file1"));

        // The neutral button opens the link with a view intent started from the list.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://bit.ly/as0001", view.getDataString());

        // a second upload shows its own link
        assertEquals("The trip is uploaded: http://bit.ly/as0002", act(1));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals("http://bit.ly/as0002", shadowOf(list).getNextStartedActivity().getDataString());
    }

    /** Upload and tweet for a user without Twitter, up to the authorization the server offers. */
    private String authorizeUrl() {
        server.declareCurrentVersion("7");
        ride();
        // Entry 2 asks for a message. With no authorization yet, the answer says tweeting is
        // disabled and nothing is uploaded; that dialog's positive button leads to the
        // authorization.
        pick(2);
        ((EditText) dialog().findViewById(R.id.triplist_twitter_message_text)).setText("Fresh powder on the #slope");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(host.app.getString(R.string.triplist_twitter_disabled), answer());
        assertTrue(server.uploads().isEmpty());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The browser intent may start after idle returns, so the test polls for it.
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** The browser comes back into the app with the sign-in's result. */
    private TripList callback(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Resolves the component the way Android would, so the callback reaches TripList only if
        // the manifest's intent filter matches the URI.
        intent.setComponent(host.app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        assertEquals(TripList.class.getName(), intent.getComponent().getClassName());
        TripList back = Robolectric.buildActivity(TripList.class, intent).setup().get();
        host.idle();
        return back;
    }

    @Test
    public void uploadAndTweetResumesAfterTheTwitterSignIn() throws Exception {
        String url = authorizeUrl();
        assertTrue(url, url.startsWith(UploadServer.AUTHORIZE_URL));
        // server.authorize turns the authorization URL into the callback URI that the browser
        // would open.
        callback(server.authorize(url));
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.triplist_twitter_callback_ok)));
        await(() -> !server.uploads().isEmpty());
        UploadServer.Upload upload = server.uploads().get(0);
        assertEquals("triptweet", upload.endpoint);
        assertEquals("Fresh powder on the #slope", upload.message);
        // The tweet upload goes to triptweet with the log as file0, unlike file1 in a plain
        // upload.
        assertArrayEquals(Files.readAllBytes(trip().toPath()), upload.files.get("file0"));
    }

    @Test
    public void aRefusedSignInShowsTheFailure() {
        authorizeUrl();
        // Turns the success callback into a DENIED one.
        callback(UploadServer.CALLBACK.replace("OK", "DENIED"));
        assertEquals(host.app.getString(R.string.triplist_twitter_callback_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(host.app.getString(R.string.triplist_twitter_disabled), answer());
        // After a refused sign-in the disabled message shows again and nothing is uploaded.
        assertTrue(server.uploads().isEmpty());
    }
}
