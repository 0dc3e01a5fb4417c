/*
 * Checks OneShotFrameListener and TimedFrameListener on a QNTrack. The test drives Robolectric's
 * paused main looper by hand, so the 200 ms timeouts fire at exact simulated times. Frames are
 * delivered straight into the track; the listeners' callbacks collect them in frames and count
 * timeouts in timeOuts.
 */
package app.generic

import android.os.Looper
import com.qiniu.droid.rtc.QNTrack
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoFrame
import stubs.ArrayI420Buffer

@RunWith(RobolectricTestRunner::class)
class FrameListenersTest {
    private val track = QNTrack()
    private val frames = arrayListOf<VideoFrame>()
    private var timeOuts = 0
    private val looper = shadowOf(Looper.getMainLooper())

    private fun frame() = ArrayI420Buffer.frame(4, 4, 0, 16, 16)

    @Test
    fun oneShotHandsOnTheFirstFrameOnceAndDetaches() {
        OneShotFrameListener(track, { frames.add(it) }, { timeOuts++ }).start()
        looper.idle()
        val first = frame()
        track.deliverFrame(first)
        track.deliverFrame(frame())
        // Idling well past 200 ms shows that the first frame cancelled the timeout and that the
        // listener took no second frame.
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(1, frames.size)
        assertSame(first, frames[0])
        assertEquals(0, timeOuts)
    }

    @Test
    fun oneShotTimesOutAfter200MsWithoutFrame() {
        OneShotFrameListener(track, { frames.add(it) }, { timeOuts++ }).start()
        // 199 ms and then 1 ms pin the timeout to exactly 200 ms after start.
        looper.idleFor(Duration.ofMillis(199))
        assertEquals(0, timeOuts)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, timeOuts)
        track.deliverFrame(frame())
        assertEquals(0, frames.size)
    }

    @Test
    fun timedHandsOnEveryFrameUntilTheTrackGoesQuiet() {
        TimedFrameListener(track, { frames.add(it) }, { timeOuts++ }).start()
        repeat(3) {
            // Frames come at 150, 300 and 450 ms with no timeout, so each frame restarts the 200
            // ms limit. The next 200 quiet milliseconds then fire it once.
            looper.idleFor(Duration.ofMillis(150))
            track.deliverFrame(frame())
        }
        assertEquals(3, frames.size)
        assertEquals(0, timeOuts)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(1, timeOuts)
        // Once timed out, the listener is detached and this frame is not counted.
        track.deliverFrame(frame())
        assertEquals(3, frames.size)
    }

    @Test
    fun timedStopDetaches() {
        val listener = TimedFrameListener(track, { frames.add(it) }, { timeOuts++ })
        listener.start()
        track.deliverFrame(frame())
        listener.stop()
        track.deliverFrame(frame())
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(1, frames.size)
        assertEquals(0, timeOuts)
    }
}
