/*
 * Turns a WebRTC video frame into JPEG bytes or Base64 text and sends it through a lazily created
 * FaceApi for ID card OCR, face detection or face comparison, then passes the typed result to a
 * callback. Encoding runs on the calling thread before any coroutine starts, so the coroutines
 * capture only the encoded data and never the frame. Each request runs in an async block on
 * Dispatchers.IO and is awaited in a GlobalScope coroutine on Dispatchers.Main, so every callback
 * runs on the main thread.
 */
package app.vision

import android.graphics.Bitmap
import android.util.Base64
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.webrtc.VideoFrame

class FaceAiClient {

    /**
     * Built on first use and then shared by every request from this instance.
     */
    val mClient by lazy { FaceApi() }

    fun detectIdCard(
        videoFrame: VideoFrame,
        mirror: Boolean, isCropFace: Boolean,
        isMosaicJudge: Boolean, refSide: String,
        isOcrWholeImage: Boolean, isCropWhole: Boolean,
        callBack: (QNIDCardDetect) -> Unit
    ) {
        val out = ByteArrayOutputStream()
        FrameConverter.writeFrameAsJpeg(videoFrame, out)
        // Mirroring is applied to the already encoded JPEG bytes, not to the frame.
        val jpeg = if (mirror) FrameConverter.mirrorJpeg(out.toByteArray()) else out.toByteArray()

        GlobalScope.launch(Dispatchers.Main) {
            callBack(
                async(Dispatchers.IO) {
                    mClient.idCardOcr(
                        jpeg, isCropFace,
                        isMosaicJudge, refSide, isOcrWholeImage, isCropWhole
                    )
                }.await()
            )
        }
    }

    fun detectFace(
        videoFrame: VideoFrame,
        isLoadFaceQuality: Boolean,
        callBack: (QNFaceDetect) -> Unit
    ) {
        val out = ByteArrayOutputStream()
        // Unlike detectIdCard, this path goes through a Bitmap at JPEG quality 50 and never
        // mirrors.
        FrameConverter.frameToBitmap(videoFrame)
            .compress(Bitmap.CompressFormat.JPEG, 50, out)
        val jpeg = out.toByteArray()
        GlobalScope.launch(Dispatchers.Main) {
            callBack(
                async(Dispatchers.IO) { mClient.faceDetect(jpeg, isLoadFaceQuality) }.await()
            )
        }
    }


    fun compareFaceBitmap(
        bitmapA: Bitmap, videoFrame: VideoFrame,
        isCropFacePicA: Boolean, isCropFacePicB: Boolean,
        isLoadFaceQualityA: Boolean, isLoadFaceQualityB: Boolean,
        callBack: (QNFaceCompare) -> Unit
    ) {
        // Picture A passes through compressBitmap first, then becomes a quality-50 JPEG in
        // Base64.DEFAULT form, which inserts line breaks into the text.
        val dataUriA = FrameConverter.compressBitmap(bitmapA).run {
            val baos = ByteArrayOutputStream()
            compress(Bitmap.CompressFormat.JPEG, 50, baos)
            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }
        compareFaceDataUri(
            dataUriA, videoFrame, isCropFacePicA, isCropFacePicB,
            isLoadFaceQualityA, isLoadFaceQualityB, callBack
        )
    }


    /**
     * data_uri_a is forwarded to faceCompare unchanged, while the frame becomes picture B.
     */
    fun compareFaceDataUri(
        data_uri_a: String, videoFrame: VideoFrame,
        isCropFacePicA: Boolean, isCropFacePicB: Boolean,
        isLoadFaceQualityA: Boolean, isLoadFaceQualityB: Boolean,
        callBack: (QNFaceCompare) -> Unit
    ) {
        val out = ByteArrayOutputStream()
        val bitmap = FrameConverter.frameToBitmap(videoFrame)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
        // Picture B is encoded the same way as A in compareFaceBitmap, so both pictures reach
        // faceCompare as Base64 text.
        val dataUriB = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
        GlobalScope.launch(Dispatchers.Main) {
            callBack(
                async(Dispatchers.IO) {
                    mClient.faceCompare(
                        data_uri_a, dataUriB, isCropFacePicA, isCropFacePicB,
                        isLoadFaceQualityA, isLoadFaceQualityB
                    )
                }.await()
            )
        }
    }
}
