/*
 * Calls FaceApi synchronously against the local AiService and checks how results and failures land
 * in errorCode and errorMsg. A refusal from the service keeps its HTTP status and message; an
 * unreachable server or a body cut off mid-transfer gives 1000. The test ends with
 * JsonParser.parseResponse on a well-formed envelope, an empty string and a truncated one.
 */
package app.vision

import app.generic.JsonParser
import app.generic.RtcConfig
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AiService

@RunWith(RobolectricTestRunner::class)
class FaceApiTest {
    private val service = AiService().also { RtcConfig.aiBaseUrl = it.baseUrl }
    /**
     * 2000 bytes: AiService refuses only an empty video.
     */
    private val video = ByteArray(2000) { it.toByte() }

    @After
    fun stopService() {
        service.shutdown()
    }

    @Test
    fun checksActionLiveness() {
        val live = FaceApi().faceActionLive(video, 1, listOf("blink", "nod"))
        assertEquals(0, live.errorCode)
    }

    @Test
    fun checksFlashLiveness() {
        val live = FaceApi().faceFlashLive(video)
        assertEquals(0, live.errorCode)
    }

    @Test
    fun errorsReachTheResult() {
        // Four bytes that do not start with FF D8 fail the service's JPEG check, which answers 400
        // with the message as both status text and body.
        val refused = FaceApi().idCardOcr(byteArrayOf(1, 2, 3, 4), true, true, "", false, false)
        assertEquals(400, refused.errorCode)
        assertEquals("image is not JPEG", refused.errorMsg)

        val api = FaceApi()
        // Shutting the server down after the client is created makes the next call fail to
        // connect.
        service.shutdown()
        val unreachable = api.faceDetect(byteArrayOf(1), false)
        assertEquals(1000, unreachable.errorCode)
        assertNotNull(unreachable.errorMsg)

        val cut = MockWebServer()
        // Two cut-off responses are queued, one for each of the two calls below.
        repeat(2) { cut.enqueue(MockResponse().setBody("{\"response\":{\"errorCode\":0}}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)) }
        RtcConfig.aiBaseUrl = cut.url("/").toString().trimEnd('/')
        assertEquals(1000, FaceApi().faceDetect(byteArrayOf(1), false).errorCode)
        assertEquals(1000, FaceApi().faceCompare("a", "b", false, false, true, true).errorCode)
        cut.shutdown()

        val detect = JsonParser.parseResponse("""{"response":{"errorCode":7,"errorMsg":"x"}}""", QNFaceDetect::class.java)
        assertEquals(7, detect!!.errorCode)
        assertEquals("x", detect.errorMsg)
        // Empty and truncated input both give null rather than throwing.
        assertNull(JsonParser.parseResponse("", QNFaceDetect::class.java))
        assertNull(JsonParser.parseResponse("{\"response\":", QNFaceDetect::class.java))
    }
}
