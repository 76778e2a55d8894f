package br.cdn.tv.br.stbnative

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the paused main looper (and lets the IO threads and the stand-in work) until the
 * condition holds; fails after the timeout.
 */
fun waitUntil(timeoutMs: Long = 15000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each pass idles 20 ms of simulated time on the paused main looper, so posted and delayed
        // main-thread work runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Lets queued work run for a while without a condition. */
fun settle(ms: Long = 500) {
    val end = System.currentTimeMillis() + ms
    // This always runs for the full time; there is no condition to end it early.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
