/*
 * Wraps five AI vision endpoints under RtcConfig.aiBaseUrl: ID card OCR, action liveness, flash
 * liveness, face detection and face comparison. Each method builds a JsonObject body,
 * Base64-encoding any binary input, posts it through TaskHttpClient, and parses the body with
 * JsonParser into the matching QN result type. Results are returned directly, with no callback, so
 * the caller chooses the thread. Failures share one convention: an exception becomes errorCode
 * 1000 with the exception message, and a null parse becomes the HTTP status code and reason
 * phrase.
 */
package app.vision

import android.util.Base64
import app.generic.JsonParser
import app.generic.RtcConfig
import app.net.TaskHttpClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import com.qiniu.droid.rtc.ai.faceactlive.QNFaceActionLive
import com.qiniu.droid.rtc.ai.flashlive.QNFaceFlashLive
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect
import okhttp3.Response

class FaceApi {

    /**
     * All five URLs are fixed at construction from RtcConfig.aiBaseUrl.
     */
    private val idCardOcrUrl: String = RtcConfig.aiBaseUrl + "/dora-sdk/api/ocr-idcard"
    private val faceActLiveUrl: String = RtcConfig.aiBaseUrl + "/dora-sdk/api/face-actlive"
    private val faceDetectUrl: String = RtcConfig.aiBaseUrl + "/dora-sdk/api/face-detect"
    private val faceCompareUrl: String = RtcConfig.aiBaseUrl + "/dora-sdk/api/face-compare"
    private val faceFlashLiveUrl: String = RtcConfig.aiBaseUrl + "/dora-sdk/api/face-flashlive"

    fun idCardOcr(
        imgByteArray: ByteArray,
        retImage: Boolean,
        retPortrait: Boolean,
        refSide: String,
        enableBorderCheck: Boolean,
        enableDetectCopy: Boolean
    ): QNIDCardDetect {
        // Base64.DEFAULT breaks the output into lines of 76 characters, unlike the NO_WRAP used in
        // faceFlashLive.
        val image = Base64.encodeToString(imgByteArray, Base64.DEFAULT)
        val jsonObject = JsonObject()
        jsonObject.addProperty("image", image)
        jsonObject.addProperty("ret_image", retImage)
        jsonObject.addProperty("ret_portrait", retPortrait)
        // ref_side is left out of the body entirely when the string is empty, rather than sent as
        // an empty value.
        if (refSide.isNotEmpty()) {
            jsonObject.addProperty("ref_side", refSide)
        }
        jsonObject.addProperty("enable_border_check", enableBorderCheck)
        jsonObject.addProperty("enable_detect_copy", enableDetectCopy)
        // One try covers the post, the body read and the parse, so an exception in any of them
        // gives errorCode 1000.
        return try {
            val response: Response = TaskHttpClient.getInstance().postTask(idCardOcrUrl, jsonObject)
            val bodyString = response.body?.string() ?: ""
            // When JsonParser returns null, the HTTP status is copied, so for example an
            // unparsable 502 reply gives errorCode 502.
            JsonParser.parseResponse(bodyString, QNIDCardDetect::class.java)
                ?: QNIDCardDetect().apply {
                    errorCode = response.code
                    errorMsg = response.message
                }
        } catch (e: Exception) {
            val detect = QNIDCardDetect()
            detect.errorCode = 1000
            detect.errorMsg = e.message
            e.printStackTrace()
            detect
        }
    }

    fun faceActionLive(
        videoByteArray: ByteArray,
        videoType: Int,
        actionTypes: List<String>
    ): QNFaceActionLive {
        val videoB64 = Base64.encodeToString(videoByteArray, Base64.DEFAULT)
        val jsonObject = JsonObject()
        // Actions keep their list order in the JSON array, and an empty list sends an empty array.
        val jsonArray = JsonArray()
        for (action in actionTypes) {
            jsonArray.add(action)
        }
        jsonObject.addProperty("video_b64", videoB64)
        jsonObject.addProperty("video_type", videoType)
        jsonObject.add("action_types", jsonArray)
        return try {
            val response: Response = TaskHttpClient.getInstance().postTask(faceActLiveUrl, jsonObject)
            // A null body is passed to JsonParser as null, not replaced with "" as in idCardOcr.
            val bodyString = response.body?.string()
            JsonParser.parseResponse(bodyString, QNFaceActionLive::class.java)
                ?: QNFaceActionLive().apply {
                    errorCode = response.code
                    errorMsg = response.message
                }
        } catch (e: Exception) {
            // Unlike the other methods, this branch does not print the stack trace before
            // returning error 1000.
            val live = QNFaceActionLive()
            live.errorCode = 1000
            live.errorMsg = e.message
            live
        }
    }

    fun faceFlashLive(bytes: ByteArray?): QNFaceFlashLive {
        // NO_WRAP yields the Base64 text on a single line, with no line breaks.
        val base64Data: String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val jsonObject = JsonObject()
        jsonObject.addProperty("video_b64", base64Data)
        return try {
            val response: Response = TaskHttpClient.getInstance().postTask(faceFlashLiveUrl, jsonObject)
            val bodyString = response.body?.string()
            JsonParser.parseResponse(bodyString, QNFaceFlashLive::class.java)
                ?: QNFaceFlashLive().apply {
                    errorCode = response.code
                    errorMsg = response.message
                }
        } catch (e: Exception) {
            val flashLive = QNFaceFlashLive()
            flashLive.errorCode = 1000
            flashLive.errorMsg = e.message
            flashLive
        }
    }

    fun faceDetect(bytes: ByteArray, rotate: Boolean): QNFaceDetect {
        val imageB64 = Base64.encodeToString(bytes, Base64.DEFAULT)
        val jsonObject = JsonObject()
        jsonObject.addProperty("rotate", rotate)
        jsonObject.addProperty("image_b64", imageB64)
        // An exception from the post or while reading the body becomes error code 1000.
        val response: Response = try {
           TaskHttpClient.getInstance().postTask(faceDetectUrl, jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
            val detect = QNFaceDetect()
            detect.errorCode = 1000
            detect.errorMsg = e.message
            return detect
        }
        // The body is read once here; response.body can be consumed only once.
        val bodyString = try {
            response.body?.string() ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            return QNFaceDetect().apply {
                errorCode = 1000
                errorMsg = e.message
            }
        }
        // Parsing sits outside both try blocks, and a null result falls back to the HTTP status
        // code and reason phrase.
        return JsonParser.parseResponse(bodyString, QNFaceDetect::class.java)
            ?: QNFaceDetect().apply {
                errorCode = response.code
                errorMsg = response.message
            }
    }

    /**
     * Both images arrive as data URI strings, so the caller does the encoding; this method sends
     * them unchanged.
     */
    fun faceCompare(
        dataUriA: String,
        dataUriB: String,
        rotateA: Boolean,
        rotateB: Boolean,
        maxfaceA: Boolean,
        maxfaceB: Boolean
    ): QNFaceCompare {
        val compareParam = JsonObject()
        compareParam.addProperty("data_uri_a", dataUriA)
        compareParam.addProperty("data_uri_b", dataUriB)
        // Keys end in uppercase _A and _B exactly as sent, unlike the lowercase data_uri_a and
        // data_uri_b keys.
        compareParam.addProperty("rotate_A", rotateA)
        compareParam.addProperty("rotate_B", rotateB)
        compareParam.addProperty("maxface_A", maxfaceA)
        compareParam.addProperty("maxface_B", maxfaceB)
        // As in faceDetect, the post and the body read each turn an exception into error code 1000.
        val response = try {
            TaskHttpClient.getInstance().postTask(faceCompareUrl, compareParam)
        } catch (e: Exception) {
            e.printStackTrace()
            return QNFaceCompare().apply {
                errorCode = 1000
                errorMsg = e.message
            }
        }
        val bodyString = try {
            response.body?.string() ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            return QNFaceCompare().apply {
                errorCode = 1000
                errorMsg = e.message
            }
        }
        // A null parse falls back to the HTTP status, as in faceDetect.
        return JsonParser.parseResponse(bodyString, QNFaceCompare::class.java)
            ?: QNFaceCompare().apply {
                errorCode = response.code
                errorMsg = response.message
            }
    }
}
