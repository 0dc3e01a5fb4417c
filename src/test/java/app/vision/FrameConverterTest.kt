/*
 * Checks FrameConverter and YuvConverter on small synthetic I420 frames: the rotation, cropping
 * and size limits of the bitmap, horizontal mirroring of a JPEG, and the byte order of the NV21
 * output.
 */
package app.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.VideoFrame
import stubs.ArrayI420Buffer

@RunWith(RobolectricTestRunner::class)
class FrameConverterTest {

    @Test
    fun writesRotatedFrameAsCroppedJpeg() {
        val out = ByteArrayOutputStream()
        FrameConverter.writeFrameAsJpeg(ArrayI420Buffer.frame(64, 48, 90, 16, 235), out)
        val bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        // Rotation by 90 swaps the sides to 48 x 64, and the output comes out 10 pixels narrower,
        // 38 wide.
        assertEquals(48 - 10, bitmap.width)
        assertEquals(64, bitmap.height)
    }

    @Test
    fun scalesOnlyWhenBothSidesExceedTheLimits() {
        // 490 x 640 loses 10 columns to 480 x 640 and then halves to 240 x 320. 200 x 640 loses 10
        // columns and is not scaled, since its width is under the limit.
        val large = FrameConverter.frameToBitmap(ArrayI420Buffer.frame(490, 640, 0, 128, 128))
        assertEquals(240, large.width)
        assertEquals(320, large.height)
        val narrow = FrameConverter.frameToBitmap(ArrayI420Buffer.frame(200, 640, 0, 128, 128))
        assertEquals(190, narrow.width)
        assertEquals(640, narrow.height)

        val scaled = FrameConverter.compressBitmap(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888))
        assertEquals(240, scaled.width)
        assertEquals(320, scaled.height)
        // 480 x 300 is kept: its height does not exceed the limit.
        val kept = FrameConverter.compressBitmap(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888))
        assertEquals(480, kept.width)
        assertEquals(300, kept.height)
    }

    @Test
    fun mirrorsJpegHorizontally() {
        val out = ByteArrayOutputStream()
        // Columns 0 to 36 of the 74 have luma 16 and columns 37 to 73 luma 235. After the
        // 10-column crop the JPEG is 64 wide, so pixel 2 is dark and pixel 61 (63 - 2) bright, and
        // mirroring swaps them.
        FrameConverter.writeFrameAsJpeg(ArrayI420Buffer.frame(74, 32, 0, 16, 235), out)
        val original = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        val mirrored = FrameConverter.mirrorJpeg(out.toByteArray())
            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(Color.red(original.getPixel(2, 16)) < 64)
        assertTrue(Color.red(original.getPixel(61, 16)) > 192)
        assertTrue(Color.red(mirrored.getPixel(2, 16)) > 192)
        assertTrue(Color.red(mirrored.getPixel(61, 16)) < 64)
    }

    @Test
    fun convertsRotatedFrameToNv21() {
        val y = ByteArray(8) { it.toByte() }
        val frame = VideoFrame(ArrayI420Buffer(4, 2, y, byteArrayOf(50, 51), byteArrayOf(60, 61)), 90)
        // Turned 90 degrees clockwise, each new row is an old column read bottom up: 4 0, 5 1, 6
        // 2, 7 3. The chroma follows as V then U pairs, 60 50 and 61 51, in NV21 order.
        val expected = byteArrayOf(4, 0, 5, 1, 6, 2, 7, 3, 60, 50, 61, 51)
        assertArrayEquals(expected, YuvConverter.frameToNv21(frame))
    }
}
