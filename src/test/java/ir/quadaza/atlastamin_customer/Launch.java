/*
 * Launches the whole app once and prints the result. It starts the local HTTPS version-check
 * server from the catalogue file, then builds MainActivity through Robolectric. For about five
 * seconds it alternates moving the main looper's clock with real sleeps, so that callbacks posted
 * from the network threads can arrive and be run. It then prints what the screen ends up showing,
 * and stops the server.
 */
package ir.quadaza.atlastamin_customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import appservices.VersionCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): starts the version-check stand-in (stubs/) with its catalogue, builds MainActivity as Android
 * starts it, under Robolectric, lets its main looper run for a few seconds and prints what the screen shows. Asserts
 * nothing; kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        VersionCheckService service = new VersionCheckService(
                VersionCheckService.catalogue("stubs/version-catalogue.properties"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of 100 ms of looper time plus 100 ms of wall time give roughly five seconds
        // of each.
        for (int i = 0; i < 50; i++) {
            MainLooper.runFor(100);
            Thread.sleep(100);
        }
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("status text: " + ((TextView) activity.findViewById(R.id.loadingStatusText)).getText());
        // The three checks are independent and are joined with no separator, so the output can
        // read, for example, "splashpage". The overlay counts as shown whenever its text view
        // exists in the hierarchy.
        System.out.println("shows: "
                + (activity.findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE ? "splash" : "")
                + (webView.getVisibility() == View.VISIBLE ? "page" : "")
                + (activity.findViewById(R.id.errorMessageText) != null ? "error overlay" : ""));
        // This is null when no dialog was ever shown; isShowing() leaves out a dialog that was
        // already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("update dialog: " + ((TextView) dialog.findViewById(R.id.dialogTitle)).getText());
            System.out.println("  " + ((TextView) dialog.findViewById(R.id.dialogVersion)).getText());
            System.out.println("  " + ((TextView) dialog.findViewById(R.id.dialogDescription)).getText());
        }
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        // Stopping the server frees port 443 for the next run.
        service.stop();
    }
}
