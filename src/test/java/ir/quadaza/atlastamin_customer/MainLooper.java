/*
 * Drives Robolectric's main looper in two ways. runFor advances the clock in 16 ms frames.
 * runUntil runs whatever is queued, sleeping between rounds so that work posted from other threads
 * can arrive.
 */
package ir.quadaza.atlastamin_customer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper for the tests, while the version check's callbacks arrive from OkHttp's threads. */
final class MainLooper {

    private MainLooper() {
    }

    /** Moves the clock a frame at a time, so that animations step as they would on a device. */
    static void runFor(long millis) {
        // This rounds up to whole frames: runFor(100) takes seven steps, 112 ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // It gives up silently after 500 rounds (over ten seconds of sleep), so callers still have
        // to assert the outcome themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
