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
import org.robolectric.shadows.ShadowMediaCodec
import stubs.ArrayI420Buffer

@RunWith(RobolectricTestRunner::class)
class FrameRecorderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val frameSize = 64 * 48 * 3 / 2

    @Before
    fun registerPassThroughEncoder() {
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameSize, frameSize) { input, output ->
            output.put(input)
        })
    }

    /** Records three frames from a track and returns the file's bytes and those readFileAsync handed on. */
    private fun record(useMp4: Boolean): Pair<ByteArray, ByteArray?> {
        val recorder = FrameRecorder(context, 30, useMp4)
        val track = QNTrack()
        track.addVideoDataCallback(QNVideoDataCallback { recorder.onFrame(it) })
        recorder.start()
        repeat(3) { track.deliverFrame(ArrayI420Buffer.frame(64, 48, 0, 16, 235)) }
        recorder.stop()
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
        assertEquals(3 * frameSize, written.size)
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
        var called = false
        FrameRecorder(context, 30, true).readFileAsync({ bytes: ByteArray? -> assertNull(bytes); called = true }, {})
        assertTrue(called)
    }
}
