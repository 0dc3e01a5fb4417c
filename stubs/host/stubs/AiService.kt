// Stand-in for the AI service, for tests and the example: a MockWebServer on this machine. It
// cannot recognise speech, speak, detect faces or read cards: it checks what it can of what it
// received, answers 400 with a message when that fails, and computes its answers from the rest.
package stubs

import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Locale
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class AiService {
    private val requiredFields = mapOf(
        "voice-tts" to listOf("text"),
        "ocr-idcard" to listOf("image"),
        "face-detect" to listOf("image_b64"),
        "face-compare" to listOf("data_uri_a", "data_uri_b"),
        "face-actlive" to listOf("video_b64"),
        "face-flashlive" to listOf("video_b64")
    )

    val server = MockWebServer().also { it.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }; it.start() }
    val baseUrl: String = server.url("/").toString().trimEnd('/')

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (path == "/dora-sdk/api/voice-asr") return MockResponse().withWebSocketUpgrade(SpeechSession())
        val fields = requiredFields[path.removePrefix("/dora-sdk/api/")] ?: return MockResponse().setResponseCode(404)
        val body = try {
            com.google.gson.JsonParser.parseString(request.body.readUtf8()).asJsonObject
        } catch (e: Exception) {
            return refuse("body is not a JSON object")
        }
        val params = body.get("request")
        if (!body.has("task_id") || params == null || !params.isJsonObject) return refuse("task_id or request missing")
        val result = JsonObject()
        result.addProperty("errorCode", 0)
        result.addProperty("errorMsg", "ok")
        for (field in fields) {
            val value = params.asJsonObject.get(field)?.asString ?: return refuse("$field missing")
            if (field == "text") {
                val sampleRate = params.asJsonObject.get("sample_rate")?.asInt ?: 0
                if (sampleRate <= 0) return refuse("sample_rate missing")
                result.addProperty("audioText", Base64.getEncoder().encodeToString(wav(sampleRate, value)))
                continue
            }
            val data = try {
                Base64.getMimeDecoder().decode(value)
            } catch (e: IllegalArgumentException) {
                return refuse("$field is not Base64")
            }
            if (field == "video_b64") {
                if (data.isEmpty()) return refuse("$field is empty")
            } else if (data.size < 4 || data[0] != 0xFF.toByte() || data[1] != 0xD8.toByte()) {
                return refuse("$field is not JPEG")
            }
        }
        val envelope = JsonObject()
        envelope.add("response", result)
        return MockResponse().setBody(envelope.toString())
    }

    private fun refuse(message: String) = MockResponse().setStatus("HTTP/1.1 400 $message").setBody(message)

    /** 16-bit mono silence at sampleRate, a tenth of a second for each character of the text. */
    private fun wav(sampleRate: Int, text: String): ByteArray {
        val dataSize = sampleRate * 2 * text.length / 10
        val wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataSize)
        return wav.array()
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
