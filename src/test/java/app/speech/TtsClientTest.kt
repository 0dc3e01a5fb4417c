/*
 * Tests TtsClient.synthesize against the local AiService, which answers with a silent WAV lasting
 * a tenth of a second per character of text. A second test uses a MockWebServer that drops the
 * connection mid-body. Results arrive through the callback on the main looper, which idleMainUntil
 * drives.
 */
package app.speech

import app.generic.RtcConfig
import app.idleMainUntil
import com.qiniu.droid.rtc.ai.QNTextToSpeakAnalyzer
import com.qiniu.droid.rtc.ai.tts.QNTTSParam
import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AiService

@RunWith(RobolectricTestRunner::class)
class TtsClientTest {
    private val service = AiService().also { RtcConfig.aiBaseUrl = it.baseUrl }

    @After
    fun stopService() {
        service.shutdown()
    }

    @Test
    fun synthesizesTextIntoWav() {
        val param = QNTTSParam()
        param.text = "hello world"
        param.sampleRate = 8000
        var result: QNTextToSpeak? = null
        TtsClient().synthesize(param, QNTextToSpeakAnalyzer.QNTextToSpeakCallback { result = it })
        idleMainUntil { result != null }

        assertEquals(0, result!!.errorCode)
        val wav = result!!.audioBytes
        assertEquals("RIFF", String(wav, 0, 4))
        // Offset 24 of the 44-byte WAV header holds the sample rate as a little-endian int.
        assertEquals(8000, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24))
        // "hello world" has 11 characters: 8000 samples of two bytes, times 11 / 10, is 17600 data
        // bytes after the 44-byte header.
        assertEquals(44 + 8000 * 2 * 11 / 10, wav.size)
    }

    @Test
    fun bodyCutOffBecomesAnError() {
        val cut = MockWebServer()
        cut.enqueue(MockResponse().setBody("{\"response\":{\"audioText\":\"AAAA\"}}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        RtcConfig.aiBaseUrl = cut.url("/").toString().trimEnd('/')
        var result: QNTextToSpeak? = null
        TtsClient().synthesize(QNTTSParam(), QNTextToSpeakAnalyzer.QNTextToSpeakCallback { result = it })
        idleMainUntil { result != null }
        // A body cut off mid-transfer reaches the callback as error 1000, not as audio.
        assertEquals(1000, result!!.errorCode)
        cut.shutdown()
    }
}
