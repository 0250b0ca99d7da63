/*
 * Checks the splash screen while the version check is still pending. A loopback socket on port 443
 * takes connections but never replies, so MainActivity stays on its loading layout. With the
 * Choreographer paused, the test first asserts the starting state: the visible layout, the status
 * text, the rotating logo, the transparent title and the hidden bar. It then moves the clock in 16
 * ms frames and checks what one second and three seconds bring.
 */
package ir.quadaza.atlastamin_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Launch and splash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSplashTest {

    @Test
    public void splashShowsWhileTheVersionCheckRunsAndTheBarClimbsAfterOneSecond() throws Exception {
        // Animation frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // A server that takes the connection and never answers keeps the version check running.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ImageView logo = activity.findViewById(R.id.logoImage);
            ProgressBar bar = activity.findViewById(R.id.horizontalProgress);
            ProgressBar spinner = activity.findViewById(R.id.loadingSpinner);

            assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLayout).getVisibility());
            assertEquals("در حال بررسی نسخه جدید...",
                    ((TextView) activity.findViewById(R.id.loadingStatusText)).getText().toString());
            assertTrue(logo.getAnimation() instanceof RotateAnimation);
            // The title starts fully transparent and is faded in later.
            assertEquals(0f, ((TextView) activity.findViewById(R.id.appTitle)).getAlpha(), 0.01f);
            assertEquals(View.GONE, bar.getVisibility());

            // One second of frames must be enough for both the bar and the spinner to appear.
            MainLooper.runFor(1000);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(View.VISIBLE, spinner.getVisibility());
            // The exact value depends on the animation, so the test keeps it and only checks later
            // that the bar has grown.
            int progress = bar.getProgress();
            // Two more seconds make three in all, by which time the logo and title fades must have
            // reached alpha 1.
            MainLooper.runFor(2000);
            assertEquals(1f, logo.getAlpha(), 0.01f);
            assertEquals(1f, ((TextView) activity.findViewById(R.id.appTitle)).getAlpha(), 0.01f);
            assertTrue(bar.getProgress() > progress);
        }
    }
}
