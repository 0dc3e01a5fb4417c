package app

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper until [done] holds, as results come back from Dispatchers.IO. */
fun idleMainUntil(done: () -> Boolean) {
    // Gives up after 10 s, and the assert then fails unless done held at the last check.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out", done())
}
