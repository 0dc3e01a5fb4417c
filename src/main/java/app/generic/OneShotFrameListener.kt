/*
 * Waits for one video frame from a track, giving up after 200 ms. start() launches the timer and
 * registers the callback. The frame callback and the timer race on fired, and whichever sets it
 * first removes the callback and runs its own handler, so only one of frameCall or timeOutCall
 * runs.
 */
package app.generic

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.VideoFrame
import java.util.concurrent.atomic.AtomicBoolean

class OneShotFrameListener(
    private val videoTrack: QNTrack,
    private val frameCall: (VideoFrame) -> Unit,
    private val timeOutCall: () -> Unit
) {
    private val fired = AtomicBoolean(false)
    /**
     * LAZY keeps this body from running until start(), by which time dataCallback below has been
     * initialized.
     */
    private val job: Job = GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.LAZY) {
        delay(200)
        if (fired.getAndSet(true)) return@launch
        videoTrack.removeVideoDataCallback(dataCallback)
        timeOutCall()
    }

    private val dataCallback = object : QNVideoDataCallback {
        override fun onVideoDataAvailable(videoFrame: VideoFrame) {
            // Cancelling alone can come too late if the timer is already past its delay, so the
            // fired check below still decides the winner.
            if (!job.isCancelled && !job.isCompleted) {
                job.cancel()
            }
            if (fired.getAndSet(true)) return

            videoTrack.removeVideoDataCallback(this)
            frameCall(videoFrame)
        }
    }

    fun start() {
        job.start()
        videoTrack.addVideoDataCallback(dataCallback)
    }
}
