// Stand-in for the AI service, for tests and the example: a MockWebServer on this machine. It
// cannot recognise speech, and answers what it can compute from what it received.
package stubs

import com.google.gson.JsonObject
import java.util.Locale
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class AiService {
    val server = MockWebServer().also { it.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }; it.start() }
    val baseUrl: String = server.url("/").toString().trimEnd('/')

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (path == "/dora-sdk/api/voice-asr") return MockResponse().withWebSocketUpgrade(SpeechSession())
        return MockResponse().setResponseCode(404)
    }

    /** One speech session: answers each batch of audio with the seconds of 16-bit mono audio so far. */
    private class SpeechSession : WebSocketListener() {
        private var sampleRate = 0
        private var received = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            val config = com.google.gson.JsonParser.parseString(text).asJsonObject
            sampleRate = config.get("sample_rate")?.asInt ?: 0
            if (sampleRate <= 0) webSocket.close(4400, "no sample rate announced")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            received += bytes.size
            val result = JsonObject()
            result.addProperty("text", String.format(Locale.ROOT, "%.2f s", received / 2.0 / sampleRate))
            webSocket.send(result.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
