/*
 * Records synthetic frames from a QNTrack through FrameRecorder, with a shadow H.264 encoder
 * registered before each test. The record helper runs the whole sequence: start, three frames,
 * stop, then read. It checks the bit rate the encoder was configured with, the file left in the
 * cache directory, the bytes readFileAsync hands on, and that reading deletes the file.
 */
package app.vision

import app.idleMainUntil
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.ShadowMediaCodec
import stubs.ArrayI420Buffer

@RunWith(RobolectricTestRunner::class)
class FrameRecorderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val frameSize = 64 * 48 * 3 / 2
    private var configured: MediaFormat? = null

    /** An encoder that, like a real one, hands each frame out one input later, and the last at end of stream. */
    @Before
    fun registerDelayingEncoder() {
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameSize, frameSize, object : ShadowMediaCodec.CodecConfig.Codec {
            // Holds the previous input, so each output is one frame late; the empty initial buffer
            // makes the first output empty.
            private var held = ByteBuffer.allocate(0)

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(held)
                // The input's remaining bytes are copied and flipped for reading, since they must
                // outlive this call.
                held = ByteBuffer.allocate(input.remaining()).put(input).flip()
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                // Captured so record can check the bit rate that reached the encoder.
                configured = format
            }
        }))
    }

    /** Records three frames from a track and returns the file's bytes and those readFileAsync handed on. */
    private fun record(useMp4: Boolean): Pair<ByteArray, ByteArray?> {
        val recorder = FrameRecorder(context, 1_000_000, useMp4)
        val track = QNTrack()
        track.addVideoDataCallback(QNVideoDataCallback { recorder.onFrame(it) })
        recorder.start()
        repeat(3) { track.deliverFrame(ArrayI420Buffer.frame(64, 48, 0, 16, 235)) }
        recorder.stop()
        assertEquals(1_000_000, configured!!.getInteger(MediaFormat.KEY_BIT_RATE))
        // single fails unless exactly one file is in the cache directory.
        val file = context.cacheDir.listFiles()!!.single()
        val written = file.readBytes()
        var handed: ByteArray? = null
        var done = false
        recorder.readFileAsync({ bytes: ByteArray? -> handed = bytes; bytes?.size }, { done = true })
        idleMainUntil { done }
        assertFalse(file.exists())
        return written to handed
    }

    @Test
    fun recordsH264AndHandsOnEveryByte() {
        val (written, handed) = record(false)
        // Three frames of 64 * 48 * 3 / 2 = 4608 bytes: the held last frame reaches the file too,
        // so nothing is lost to the one-frame delay.
        assertEquals(3 * frameSize, written.size)
        // Byte 3071 is the last luma byte of the first frame, in the right half, so 235.
        assertEquals(235.toByte(), written[64 * 48 - 1])
        assertArrayEquals(written, handed)
    }

    @Test
    fun recordsMp4AndHandsOnEveryByte() {
        val (written, handed) = record(true)
        assertTrue(written.isNotEmpty())
        assertArrayEquals(written, handed)
    }

    @Test
    fun readWithoutRecordingHandsOnNull() {
        var result: String? = null
        // With no recording the reader receives null, and its "none" reaches the second callback.
        FrameRecorder(context, 1_000_000, true).readFileAsync({ bytes: ByteArray? -> assertNull(bytes); "none" }, { result = it })
        idleMainUntil { result == "none" }
    }
}
