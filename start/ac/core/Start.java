/*
 * Starts the app once outside the test suite. main runs an UploadServer on a free port, runs the
 * single test method through JUnit so Robolectric supplies the Android runtime, stops the server
 * and exits with 0 on success or 1 on failure. The test builds a Host over
 * target/device/AlpineSport, so files written there are still present on later starts. It shuts
 * the Host down at the end so the app's workers stop.
 */
package ac.core;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.UploadServer;
import somo.common.ApplConfig;
import somo.core.web.FileUploader;

/**
 * The start: runs the app in its host, Robolectric, as Android would, with the upload server's
 * stand-in on this machine (the upload.server property points the app at it). It launches the
 * launcher activity (DataScreen), presses Accept on the terms dialog as a user would, lets the data
 * screen refresh a few times, prints what it shows and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class Start {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the server choose a free port; url() then gives the address it actually
        // bound.
        UploadServer server = new UploadServer(0, FileUploader.UPLOAD_URL);
        System.setProperty("upload.server", server.url());
        System.out.println("Upload server stand-in at " + server.url() + FileUploader.UPLOAD_URL);
        // Runs through JUnitCore because the Android runtime exists only inside the Robolectric
        // runner named by RunWith.
        Result result = new JUnitCore().run(Start.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host(new File("target/device/AlpineSport"));
        DataScreen screen = host.launch().get();
        // Null or hidden when no dialog is waiting, so Accept is pressed only when the terms
        // actually show.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) {
            System.out.println("Terms dialog shown; pressing Accept");
            terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
        }
        // Four waits of the app's update delay, each followed by idle so the screen's queued
        // refreshes run.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(ApplConfig.getUpdateDelay());
            host.idle();
        }
        System.out.println(screen.getTitle());
        // The screenshot takes the whole decor view, title included, while the text dump walks
        // only the content view.
        View root = screen.getWindow().getDecorView();
        print(screen.findViewById(android.R.id.content));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        host.shutdown();
    }

    /**
     * Prints visible TextViews depth first. isShown is false under a hidden parent, so text inside
     * hidden groups is left out, and views that are neither text nor groups are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
