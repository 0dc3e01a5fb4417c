/*
 * Passes every frame from a track to workCall while watching for gaps in delivery. start() and
 * each frame re-arm a 200 ms timer that replaces the previous one. If no frame arrives within 200
 * ms, the callback is removed and timeOutCall runs. stop() sets stopped, cancels the timer and
 * unregisters the callback.
 */
package app.generic

import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.VideoFrame

class TimedFrameListener(
    private val videoTrack: QNTrack,
    private val workCall: (videoFrame: VideoFrame) -> Unit,
    private val timeOutCall: () -> Unit
) {
    private var job: Job? = null
    @Volatile
    private var stopped = false
    private val dataCallback = object : QNVideoDataCallback {
        override fun onVideoDataAvailable(videoFrame: VideoFrame) {
            // The timer is armed before workCall runs, so the 200 ms window includes the time
            // workCall itself takes.
            scheduleRemoval()
            workCall(videoFrame)
        }
    }

    fun stop() {
        stopped = true
        job?.cancel()
        videoTrack.removeVideoDataCallback(dataCallback)
    }

    fun start() {
        stopped = false
        scheduleRemoval()
        videoTrack.addVideoDataCallback(dataCallback)
    }

    private fun scheduleRemoval() {
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            // A frame that was mid-delivery at stop may have armed this timer after stop.
            if (stopped) return@launch
            videoTrack.removeVideoDataCallback(dataCallback)
            timeOutCall()
        }
    }
}
