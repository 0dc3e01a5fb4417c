/*
 * Tests FaceAiClient's frame-based calls against the local AiService. The service answers
 * errorCode 0 only after its field checks pass, among them that each image decodes from Base64 and
 * starts like a JPEG, so a 0 shows the frame was encoded and sent. Callbacks run on the main
 * looper and append to one list, which idleMainUntil waits on.
 */
package app.vision

import android.graphics.Bitmap
import android.util.Base64
import app.generic.RtcConfig
import app.idleMainUntil
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AiService
import stubs.ArrayI420Buffer

@RunWith(RobolectricTestRunner::class)
class FaceAiClientTest {
    private val service = AiService().also { RtcConfig.aiBaseUrl = it.baseUrl }
    private val client = FaceAiClient()
    private val codes = arrayListOf<Int>()

    @After
    fun stopService() {
        service.shutdown()
    }

    /**
     * A 320 x 240 frame rotated 90 degrees, dark on the left half and bright on the right.
     */
    private fun frame() = ArrayI420Buffer.frame(320, 240, 90, 60, 200)

    @Test
    fun detectsIdCardOnFramesMirroredAndNot() {
        for (mirror in listOf(false, true)) {
            client.detectIdCard(frame(), mirror, true, false, "front", false, false) { codes.add(it.errorCode) }
        }
        idleMainUntil { codes.size == 2 }
        assertEquals(listOf(0, 0), codes)
    }

    @Test
    fun detectsFaceOnFrame() {
        client.detectFace(frame(), true) { codes.add(it.errorCode) }
        idleMainUntil { codes.size == 1 }
        assertEquals(listOf(0), codes)
    }

    @Test
    fun comparesFaceOfBitmapOrDataUriWithFrame() {
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        client.compareFaceBitmap(bitmap, frame(), true, true, false, false) { codes.add(it.errorCode) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // The data URI passed here is bare Base64 of the JPEG, with no scheme prefix.
        val dataUri = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
        client.compareFaceDataUri(dataUri, frame(), true, true, false, false) { codes.add(it.errorCode) }
        idleMainUntil { codes.size == 2 }
        assertEquals(listOf(0, 0), codes)
    }
}
