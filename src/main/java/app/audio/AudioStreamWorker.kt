package app.audio

import app.generic.JsonParser
import app.generic.RtcConfig
import app.net.TaskHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.ai.audio.QNAudioToText
import com.qiniu.droid.rtc.ai.audio.QNAudioToTextParam
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * Streams audio to the speech service over a WebSocket: the first text message announces the
 * sample rate with the params, audio goes as binary messages, and each text message from the
 * service is a [QNAudioToText] handed to the listener.
 */
class AudioStreamWorker(private val listener: AudioToTextListener) {
    /**
     * Null until start, so sendAudio and stop called before it do nothing.
     */
    private var webSocket: WebSocket? = null

    /**
     * Each call opens a new socket and stores it here. The sample rate is sent only in the first
     * text message, not with the audio.
     */
    fun start(params: QNAudioToTextParam, sampleRate: Int) {
        val url = RtcConfig.aiBaseUrl + "/dora-sdk/api/voice-asr"
        val request = Request.Builder().url(url).apply {
            // The header is added only when a sign callback is set, and the token is signed over
            // the full endpoint URL.
            RtcConfig.signCallback?.let { header("Authorization", it.signUrlToToken(url)) }
        }.build()
        webSocket = TaskHttpClient.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val config = JsonObject()
                config.addProperty("sample_rate", sampleRate)
                config.add("params", Gson().toJsonTree(params))
                // send fails once stop has closed the socket, and then the session never starts.
                if (webSocket.send(config.toString())) listener.onStart()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                JsonParser.parseJson(text, QNAudioToText::class.java)?.let { listener.onAudioToText(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the close completes the handshake so that onClosed follows. Any code
                // other than 1000 is reported as an error first.
                webSocket.close(1000, null)
                if (code != 1000) listener.onError(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only a normal close reports onStop, so a session refused with another code gives
                // onError and never onStop.
                if (code == 1000) listener.onStop()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The code is -1 when no HTTP response exists, for example a failed connection.
                // The message falls back to toString when it is null.
                listener.onError(response?.code ?: -1, t.message ?: t.toString())
            }
        })
    }

    fun sendAudio(bytes: ByteArray) {
        // The result of send is ignored, so audio passed after stop is dropped without notice.
        webSocket?.send(bytes.toByteString())
    }

    fun stop() {
        // onStop comes later, through onClosed, once the service answers this close.
        webSocket?.close(1000, "stop")
    }
}
