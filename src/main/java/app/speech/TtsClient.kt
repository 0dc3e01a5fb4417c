/*
 * Sends a text-to-speech request to the AI service and hands the result to a callback on the main
 * thread. synthesize starts on Main, builds the JSON body and posts it on the IO dispatcher, then
 * parses the reply into a QNTextToSpeak. Every outcome ends as a QNTextToSpeak: a post exception
 * or body-read exception, a non-200 status, or a parse that yields null. When the result carries
 * Base64 audio text, it is decoded into audioBytes before callback.onResult runs on Main.
 */
package app.speech

import android.text.TextUtils
import android.util.Base64
import app.generic.JsonParser
import app.generic.RtcConfig
import app.net.TaskHttpClient
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.ai.QNTextToSpeakAnalyzer
import com.qiniu.droid.rtc.ai.tts.QNTTSParam
import com.qiniu.droid.rtc.ai.tts.QNTextToSpeak
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.Response

class TtsClient {
    /**
     * Built once, when the instance is constructed, so a later change to RtcConfig.aiBaseUrl does
     * not reach an existing client.
     */
    private val ttsUrl: String = RtcConfig.aiBaseUrl + "/dora-sdk/api/voice-tts"
    fun synthesize(textToSpeakParam: QNTTSParam, callback: QNTextToSpeakAnalyzer.QNTextToSpeakCallback) {
        // The coroutine lives in GlobalScope, so it is not cancelled with any caller and the
        // callback still fires after the request ends.
        GlobalScope.launch(Dispatchers.Main) {
            val result = async(Dispatchers.IO) {
                var response: Response? = null
                var textToSpeak: QNTextToSpeak? = null

                val jsonObject = JsonObject()
                // With no voice_id given, the current time in milliseconds is used, so requests
                // made in different milliseconds carry different ids.
                val voiceId: String = if (!TextUtils.isEmpty(textToSpeakParam.voice_id)) {
                    textToSpeakParam.voice_id
                } else {
                    System.currentTimeMillis().toString()
                }
                jsonObject.addProperty("voice_id", voiceId)
                jsonObject.addProperty("text", textToSpeakParam.text)
                jsonObject.addProperty("speaker", textToSpeakParam.speaker.value)
                jsonObject.addProperty("audio_encoding", textToSpeakParam.audioEncoding.value)
                jsonObject.addProperty("sample_rate", textToSpeakParam.sampleRate)
                jsonObject.addProperty("volume", textToSpeakParam.volume)
                jsonObject.addProperty("speed", textToSpeakParam.speed)

                try {
                    response = TaskHttpClient.getInstance().postTask(ttsUrl, jsonObject)
                } catch (e: Exception) {
                    e.printStackTrace()
                    textToSpeak = QNTextToSpeak()
                    textToSpeak.errorCode = 1000
                    textToSpeak.errorMsg = e.message
                }

                // textToSpeak is already set only when the post threw, and then response is still
                // null, so the response!! below is reached only after the post returned.
                if (textToSpeak == null) {
                    if (response != null && response.code == 200) {
                        val bodyString = try {
                            response.body?.string() ?: ""
                        } catch (e: Exception) {
                            // A body cut off in transit is an error like a failed post.
                            e.printStackTrace()
                            return@async QNTextToSpeak().apply {
                                errorCode = 1000
                                errorMsg = e.message
                            }
                        }
                        textToSpeak =
                            JsonParser.parseResponse(bodyString, QNTextToSpeak::class.java)
                        // A null parse, for example from a null body read as "", still yields a
                        // default QNTextToSpeak rather than null.
                        if (textToSpeak == null) {
                            textToSpeak = QNTextToSpeak()
                        }
                    } else {
                        textToSpeak = QNTextToSpeak()
                        // For example, a 500 reply gives errorCode 500 and the HTTP reason phrase
                        // as errorMsg.
                        textToSpeak.errorCode = response!!.code
                        textToSpeak.errorMsg = response.message
                        response.close()
                    }
                }
                // This runs for success and error results alike, and decodes only when audioText
                // is non-empty.
                if (!TextUtils.isEmpty(textToSpeak.audioText)) {
                    textToSpeak.audioBytes =
                        Base64.decode(textToSpeak.audioText, Base64.DEFAULT)
                }
                textToSpeak
            }.await()
            callback.onResult(result)
        }
    }
}
