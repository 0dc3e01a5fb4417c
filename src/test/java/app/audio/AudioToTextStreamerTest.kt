/*
 * Tests AudioToTextStreamer and AudioStreamWorker against a fresh local AiService for each test.
 * Every listener callback is recorded as a string in a blocking queue, so tests can check the
 * order of events with a timeout. After each test the service is shut down and the sign callback
 * that one test sets is cleared.
 */
package app.audio

import android.os.Looper
import app.generic.RtcConfig
import com.qiniu.droid.rtc.ai.QNRtcAISdkManager
import com.qiniu.droid.rtc.ai.audio.QNAudioToText
import com.qiniu.droid.rtc.ai.audio.QNAudioToTextParam
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AiService

@RunWith(RobolectricTestRunner::class)
class AudioToTextStreamerTest {
    private val service = AiService()
    private val events = LinkedBlockingQueue<String>()
    private val listener = object : AudioToTextListener {
        override fun onAudioToText(audioToText: QNAudioToText) { events.add("text " + audioToText.text) }
        override fun onStart() { events.add("start") }
        override fun onError(errorType: Int, errorMessage: String) { events.add("error $errorType $errorMessage") }
        override fun onStop() { events.add("stop") }
    }

    @Before
    fun pointAtService() {
        RtcConfig.aiBaseUrl = service.baseUrl
    }

    @After
    fun stopService() {
        RtcConfig.signCallback = null
        service.shutdown()
    }

    /**
     * Waits up to five seconds and gives null if no event comes, so a missing event fails the next
     * assertEquals instead of hanging.
     */
    private fun next() = events.poll(5, TimeUnit.SECONDS)

    @Test
    fun streamsAudioAndHandsOnTranscripts() {
        // The callback prefixes the URL; the last assertion checks the server received exactly
        // that as the Authorization header.
        RtcConfig.signCallback = QNRtcAISdkManager.SignCallback { url -> "signed " + url }
        val streamer = AudioToTextStreamer(listener)
        streamer.appendAudio(ByteBuffer.allocate(320), 320, 16000)
        streamer.start(QNAudioToTextParam())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("start", next())
        val deadline = System.currentTimeMillis() + 5000
        // Polls without failing, so a session that never opens shows up as missing text events
        // below.
        while (!streamer.isRecording() && System.currentTimeMillis() < deadline) Thread.sleep(5)

        // 16000 bytes at 16 kHz are 8000 samples, 0.50 s in the service's reply, and the second
        // batch makes 1.00 s. The 320 bytes appended before start are not counted, or the reply
        // would read 0.51 s.
        streamer.appendAudio(ByteBuffer.allocate(16000), 16000, 0)
        assertEquals("text 0.50 s", next())
        streamer.appendAudio(ByteBuffer.allocate(16000), 16000, 0)
        assertEquals("text 1.00 s", next())
        streamer.stop()
        assertEquals("stop", next())
        val url = service.baseUrl + "/dora-sdk/api/voice-asr"
        assertEquals("signed $url", service.server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun startBeforeAnyAudioDoesNothing() {
        val streamer = AudioToTextStreamer(listener)
        streamer.start(QNAudioToTextParam())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(streamer.isSending())
        // No callback within 300 ms and no request at the server: without audio, start opens no
        // socket.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
        assertEquals(0, service.server.requestCount)
    }

    @Test
    fun stopBeforeTheSessionOpensEndsIt() {
        val streamer = AudioToTextStreamer(listener)
        streamer.appendAudio(ByteBuffer.allocate(320), 320, 16000)
        streamer.start(QNAudioToTextParam())
        // Stopping before the main looper is idled leaves no start, stop or error event.
        streamer.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(streamer.isSending())
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun sessionWithoutSampleRateIsRefused() {
        // With rate 0 the service still accepts the socket, so sending the config fires onStart.
        // The service then closes with 4400, which onClosing reports as an error because the code
        // is not 1000.
        AudioStreamWorker(listener).start(QNAudioToTextParam(), 0)
        assertEquals("start", next())
        assertTrue(next().startsWith("error 4400"))
    }
}
