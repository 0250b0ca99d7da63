/*
 * Tests the version check end to end over HTTPS. Each test starts the local server, either with a
 * catalogue built in code or with its own handler. It launches MainActivity and runs the looper
 * until an update dialog appears or the WebView loads a URL. The app reports version 1.0, code 1,
 * so the catalogue's codes decide the case: a latest code above 1 offers an update, and a minimum
 * above 1 requires it. The server is stopped after every test to free port 443.
 */
package ir.quadaza.atlastamin_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import appservices.VersionCheckService;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The version check against the stand-in (stubs/), and what MainActivity does with its answer. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * This is the URL loaded whenever the check ends without a blocking dialog.
     */
    private static final String SITE = "https://app.customer-portal.example";

    /**
     * This stays null when a test starts no server, and stop() then skips it.
     */
    private VersionCheckService service;

    /** The app is at version 1.0, code 1 (AndroidManifest.xml). */
    private void serve(int latestVersionCode, int minimumVersionCode, String downloadUrls) throws Exception {
        // The server compares the app's code 1 with these numbers. serve(1, 1, ...) gives no
        // update, serve(2, 1, ...) gives an optional one, and serve(3, 2, ...) gives a required
        // one.
        Properties catalogue = new Properties();
        catalogue.setProperty("latestVersion", "2.0");
        catalogue.setProperty("latestVersionCode", String.valueOf(latestVersionCode));
        catalogue.setProperty("minimumVersionCode", String.valueOf(minimumVersionCode));
        // The description carries an HTML tag, and the dialog test expects it rendered as plain
        // text.
        catalogue.setProperty("description", "بهبود <b>سرعت</b>");
        // This is a comma-separated list; blank entries are dropped and the rest are trimmed.
        catalogue.setProperty("downloadUrls", downloadUrls);
        service = new VersionCheckService(catalogue);
    }

    /** Puts the test's own handler on the stand-in's address. */
    private void serve(HttpHandler handler) throws Exception {
        // The catalogue is only needed to start the server; its default handler is then replaced.
        serve(1, 1, "");
        // The old context must be removed first, because HttpServer.createContext throws
        // IllegalArgumentException for a path that is already registered.
        service.server().removeContext(VersionCheckService.PATH);
        service.server().createContext(VersionCheckService.PATH, handler);
    }

    private void respond(int status, String body) throws Exception {
        serve(exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length up front gives a fixed-length body, which the exchange's
            // close ends.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stop() {
        if (service != null) {
            service.stop();
        }
    }

    /** Starts MainActivity and runs its main looper until the version check has been acted on. */
    private static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Either outcome ends the wait: a dialog means an update was found, and a loaded URL means
        // the site went ahead.
        MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() != null || loadedUrl(activity) != null);
        return activity;
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static TextView text(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void requestCarriesTheManifestVersionInItsQueryAndHeaders() throws Exception {
        String[] query = new String[1];
        Headers[] headers = new Headers[1];
        serve(exchange -> {
            // The test records the method and raw query, then passes the exchange to the service
            // so the app still gets a valid answer.
            query[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery();
            headers[0] = exchange.getRequestHeaders();
            service.handle(exchange);
        });
        launch();

        assertEquals("GET currentVersion=1.0&versionCode=1", query[0]);
        assertEquals("1", headers[0].getFirst("version_code"));
        assertEquals("1.0", headers[0].getFirst("version_name"));
        assertEquals("application/json", headers[0].getFirst("Accept"));
        // Only the prefix is fixed; the rest depends on the Android version Robolectric runs.
        assertTrue(headers[0].getFirst("User-Agent").startsWith("ClubCustomerApp/1.0 Android/"));
    }

    @Test
    public void noUpdateLoadsTheSite() throws Exception {
        serve(1, 1, "");
        MainActivity activity = launch();

        assertEquals(SITE, loadedUrl(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionalUpdateShowsTheDialogAndCancelLoadsTheSite() throws Exception {
        // Latest code 2 is above 1 but the minimum is not, so the update is optional.
        serve(2, 1, "customer-portal.example/app.apk");
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals(" نسخه جدید نرم افزار موجود است", text(dialog, R.id.dialogTitle).getText().toString());
        // The optional title is white, and the required one is #DC143C.
        assertEquals(Color.WHITE, text(dialog, R.id.dialogTitle).getCurrentTextColor());
        assertEquals("نسخه جدید: 2.0 | نسخه فعلی: 1.0", text(dialog, R.id.dialogVersion).getText().toString());
        assertEquals("بهبود سرعت", text(dialog, R.id.dialogDescription).getText().toString());
        // The site is not loaded while the dialog waits for a choice.
        assertNull(loadedUrl(activity));

        View cancel = dialog.findViewById(R.id.cancelButton);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(SITE, loadedUrl(activity));
    }

    @Test
    public void optionalUpdateClosedByBackOrAnOutsideTapLoadsTheSite() throws Exception {
        serve(2, 1, "customer-portal.example/app.apk");
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        // After back, the site loads through a callback, so the looper must run again.
        MainLooper.runUntil(() -> loadedUrl(activity) != null);
        assertEquals(SITE, loadedUrl(activity));
    }

    @Test
    public void requiredUpdateHasNoCancelAndCannotBeClosed() throws Exception {
        // Minimum code 2 is above the app's 1, so the update is required.
        serve(3, 2, "customer-portal.example/app.apk");
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals(" انجام بروزرسانی اجباری است", text(dialog, R.id.dialogTitle).getText().toString());
        assertEquals(Color.parseColor("#DC143C"), text(dialog, R.id.dialogTitle).getCurrentTextColor());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancelButton).getVisibility());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Back must leave a required update dialog open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertNull(loadedUrl(activity));
    }

    @Test
    public void updateButtonOpensTheFirstDownloadUrlWithHttpsPutBefore() throws Exception {
        serve(2, 1, "customer-portal.example/app.apk,https://mirror.customer-portal.example/app.apk");
        MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.updateButton).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://customer-portal.example/app.apk", intent.getDataString());
    }

    @Test
    public void updateButtonWithoutDownloadUrlShowsTheToast() throws Exception {
        // An empty list makes the server send an empty downloadUrls array.
        serve(2, 1, "");
        MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.updateButton).performClick();

        assertEquals("آدرس دانلود موجود نیست", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheToastAndLoadsTheSite() throws Exception {
        // No server is started, so the connection to port 443 is refused.
        MainActivity activity = launch();

        assertEquals("خطا در اتصال به سرور", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE, loadedUrl(activity));
    }

    @Test
    public void non2xxAnswerShowsItsCodeAndLoadsTheSite() throws Exception {
        respond(503, "Service Unavailable");
        MainActivity activity = launch();

        assertEquals("خطا در دریافت اطلاعات (کد: 503)", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE, loadedUrl(activity));
    }

    @Test
    public void bodyThatIsNotAVersionAnswerLoadsTheSite() throws Exception {
        // The status is 200 but the body is not the expected JSON, so neither a dialog nor any
        // toast text is checked, and the site loads.
        respond(200, "<html>maintenance</html>");
        MainActivity activity = launch();

        assertEquals(SITE, loadedUrl(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
