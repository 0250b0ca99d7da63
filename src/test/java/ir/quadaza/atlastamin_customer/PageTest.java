/*
 * Tests MainActivity once the site load has begun. Each test launches the activity and waits until
 * the WebView has been asked to load a URL. It then calls the WebViewClient and WebChromeClient
 * callbacks directly, as the engine would, and checks the splash, error overlay, status text,
 * toasts and URLs that follow. finishPage also moves the clock past the delay before the page is
 * revealed. Network state is changed through the shadow ConnectivityManager, and permission
 * answers go back through onRequestPermissionsResult.
 */
package ir.quadaza.atlastamin_customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the page does once loaded. The test plays the WebView engine's part through the clients MainActivity set on its
 * WebView, and the page's part through the object it registered as "Android".
 */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * This is the URL MainActivity loads; assertions compare the last loaded URL with it exactly.
     */
    private static final String SITE = "https://app.customer-portal.example";
    /**
     * This is the detail text expected for connection failures, both a failed host lookup and
     * navigation while offline.
     */
    private static final String CONNECTION_MESSAGE = "اتصال به سرور برقرار نشد. لطفاً اتصال اینترنت خود را بررسی کنید.";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView engine;
    private WebViewClient client;

    /** Starts MainActivity; with no version server here, the check fails and the site loads. */
    @Before
    public void launch() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        engine = shadowOf(webView);
        client = engine.getWebViewClient();
        // Nothing listens on port 443 here, so the check fails quickly and the site load follows.
        // runUntil never fails by itself, so a missed load only shows up as a null URL later.
        MainLooper.runUntil(() -> engine.getLastLoadedUrl() != null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean overlayShows() {
        // The overlay counts as shown while its text view is in the hierarchy; once it is removed,
        // findViewById gives null.
        return activity.findViewById(R.id.errorMessageText) != null;
    }

    private void finishPage(String url) {
        client.onPageFinished(webView, url);
        // 600 ms covers the 500 ms that pass after onPageFinished before the page is shown.
        MainLooper.runFor(600);
    }

    private void goOffline() {
        // With no active network, navigation and retry are expected to be refused.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The URL is always the site; only the main-frame flag changes, and that flag decides whether
     * a failure brings up the overlay.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(SITE);
            }

            public boolean isForMainFrame() {
                return forMainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * The code reaches the overlay's detail text; the description is never checked.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return "net::ERR";
            }
        };
    }

    /**
     * The body stream is null, since only the status code matters to these callbacks.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status", Collections.emptyMap(), null);
    }

    @Test
    public void progressSetsTheStatusTextByBandAndMovesTheBar() {
        WebChromeClient chrome = engine.getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.horizontalProgress);
        // There is one text per progress band, and the last band, from 80 up, reuses the first
        // band's text.
        String[] texts = {"در حال آماده‌سازی...", "در حال بارگذاری منابع...", "در حال اتصال به پایگاه داده...",
                "در حال آماده‌سازی صفحه اصلی...", "در حال آماده‌سازی..."};
        // Each value sits on the edge of its band: 19 is the top of the first band, and 20, 40, 60
        // and 80 open the others. Together with 39 below, both edges of a boundary are checked.
        int[] lowest = {19, 20, 40, 60, 80};
        for (int band = 0; band < texts.length; band++) {
            chrome.onProgressChanged(webView, lowest[band]);
            assertEquals(texts[band], text(R.id.loadingStatusText));
            // The bar is set straight to the reported progress, with no animation.
            assertEquals(lowest[band], bar.getProgress());
        }
        chrome.onProgressChanged(webView, 39);
        assertEquals(texts[1], text(R.id.loadingStatusText));
    }

    @Test
    public void pageFinishedCompletesTheBarAndShowsThePageAfter500Ms() {
        // The bar jumps to 100 and the finished text appears at once, before any looper time
        // passes.
        client.onPageFinished(webView, SITE);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.horizontalProgress)).getProgress());
        assertEquals("بارگذاری کامل شد!", text(R.id.loadingStatusText));
        // After 400 ms the splash must still be up; 200 ms more, 600 in all, passes the 500 ms
        // delay.
        MainLooper.runFor(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLayout).getVisibility());

        MainLooper.runFor(200);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsTheOverlayAndKeepsThePageHidden() {
        // This is a host-lookup failure on the main frame, the case that shows the connection
        // message.
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));

        assertTrue(overlayShows());
        assertEquals("ارتباط با سرور برقرار نشد", text(R.id.errorMessageText));
        assertEquals(CONNECTION_MESSAGE, text(R.id.errorDetailText));
        // The splash is hidden as soon as the overlay appears, not after a delay.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingLayout).getVisibility());
        // A later onPageFinished must not reveal the page beneath the overlay.
        finishPage(SITE);
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(overlayShows());
    }

    @Test
    public void sslErrorIsRefusedWithCode1000() {
        boolean[] cancelled = new boolean[1];
        // Only cancel() is overridden, so the test sees whether the app refused the certificate.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The certificate is null; only the error type and URL are given.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SITE));

        assertTrue(cancelled[0]);
        // The overlay reports the refused certificate as error code -1000.
        assertTrue(text(R.id.errorDetailText).endsWith("(کد خطا: -1000)"));
    }

    @Test
    public void onlyMainFrameFailuresAndServerErrorsShowTheOverlay() {
        // A main-frame 404, a sub-resource 500 and a sub-resource connection error must all be
        // ignored. So HTTP errors count only on the main frame and only from 500 up.
        client.onReceivedHttpError(webView, request(true), response(404));
        client.onReceivedHttpError(webView, request(false), response(500));
        client.onReceivedError(webView, request(false), error(WebViewClient.ERROR_CONNECT));
        assertFalse(overlayShows());

        // A main-frame 503 is past that threshold, and its code appears in the detail text.
        client.onReceivedHttpError(webView, request(true), response(503));
        assertTrue(overlayShows());
        assertTrue(text(R.id.errorDetailText).endsWith("(کد خطا: 503)"));
    }

    @Test
    public void retryByButtonAndByThePageHidesTheOverlayAndReloadsTheSite() {
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_CONNECT));
        // Loading about:blank first means the next URL check proves that the retry itself reloaded
        // the site.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.retryButton).performClick();

        assertFalse(overlayShows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLayout).getVisibility());
        // Retrying resets the status text to the connecting message, not to the last progress
        // text.
        assertEquals("در حال برقراری ارتباط...", text(R.id.loadingStatusText));
        assertEquals(SITE, engine.getLastLoadedUrl());
        finishPage(SITE);
        assertEquals(View.VISIBLE, webView.getVisibility());

        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_CONNECT));
        webView.loadUrl("about:blank");
        ((MainActivity.WebAppInterface) engine.getJavascriptInterface("Android")).retryLoadWebsite();
        assertFalse(overlayShows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals(SITE, engine.getLastLoadedUrl());
    }

    @Test
    public void offlineNavigationShowsTheOverlayAndRetryOnlyShowsTheToast() {
        goOffline();
        // Returning true means the WebView must not navigate; while offline, the overlay is shown
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(true)));
        assertTrue(overlayShows());
        assertEquals(CONNECTION_MESSAGE, text(R.id.errorDetailText));

        webView.loadUrl("about:blank");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("اینترنت در دسترس نیست", ShadowToast.getTextOfLatestToast());
        assertTrue(overlayShows());
        // The URL is still about:blank, so a retry while offline reloads nothing and only shows
        // the toast.
        assertEquals("about:blank", engine.getLastLoadedUrl());
    }

    @Test
    public void logoutClearsTheCookiesThenLoadsTheLoginPage() {
        CookieManager.getInstance().setCookie(SITE, "session=1");
        // Finishing the logout URL is what triggers clearing the cookies and loading the login
        // page.
        finishPage(SITE + "/auth/logout");

        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(SITE + "/auth/login", engine.getLastLoadedUrl());
    }

    @Test
    public void cameraRequestIsGrantedOnlyWhenAndroidGrantsCamera() {
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // The three answers are granted, denied and empty; an empty array, as from an interrupted
        // request, must count as a denial.
        int[][] results = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        String[] outcomes = {"granted", "denied", "denied"};
        for (int i = 0; i < results.length; i++) {
            String[] outcome = new String[1];
            // The page's request makes the activity ask Android for CAMERA. The test then answers
            // with the request code the shadow recorded, and the page's request is resolved only
            // then.
            engine.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(SITE);
                }

                public String[] getResources() {
                    return resources;
                }

                public void grant(String[] granted) {
                    // grant must hand back exactly the resources the page asked for.
                    assertArrayEquals(resources, granted);
                    outcome[0] = "granted";
                }

                public void deny() {
                    outcome[0] = "denied";
                }
            });
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results[i]);
            assertEquals(outcomes[i], outcome[0]);
        }
    }

    @Test
    public void backGoesBackInThePageAndClosesTheActivityDuringTheSplash() {
        // With the WebView able to go back, only the app's own state decides what back does.
        engine.setCanGoBack(true);
        // While the splash shows, back finishes the activity instead of going back in the page.
        activity.onBackPressed();
        assertEquals(0, engine.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Once the page is shown, back calls goBack once. The activity is already finishing, but
        // that does not stop the call.
        finishPage(SITE);
        activity.onBackPressed();
        assertEquals(1, engine.getGoBackInvocations());
    }

    @Test
    public void rootIsPaddedByTheSystemBars() {
        View root = activity.findViewById(R.id.rootContainer);
        // The system bars take 63 pixels at the top and 126 at the bottom, which should become the
        // root's padding.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);

        assertEquals(63, root.getPaddingTop());
        assertEquals(126, root.getPaddingBottom());
    }
}
