/*
 * Records incoming WebRTC VideoFrames into a file in the app cache directory. start only raises a
 * flag, and the first frame that follows creates the encoder, sized to that frame's rotated
 * dimensions: H264Encoder writing .h264 or Mp4Encoder writing .mp4, chosen by useMp4. Each frame
 * is converted to NV21 by YuvConverter and passed to the encoder. stop releases the encoder, and
 * readFileAsync then reads and deletes the file at the last output path, so the expected order is
 * start, frames, stop, read.
 */
package app.vision

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.webrtc.VideoFrame
import java.io.File

/**
 * 用于将接收到的每一帧VideoFrame转为byte[] 数组(NV21)格式后调用,VideoEncoder提供视频编码能力。
 * VideoEncoder 提供了H264 编码，Mp4格式编码。另外，也可以将byte[] 数据取出后给其他编码库进行编码。
 */
class FrameRecorder(
    private val context: Context,
    private val bitRate: Int,
    private val useMp4: Boolean
) {
    /**
     * Null until the first frame after start, and reset by stop, so each recording opens a new
     * encoder and file.
     */
    private var encoder: VideoEncoder? = null
    /**
     * Empty until a frame has arrived, and kept after stop so readFileAsync can find the finished
     * file.
     */
    private var outputPath = ""

    /**
     * start writes this flag without holding the lock, so Volatile makes the write visible to
     * onFrame.
     */
    @Volatile
    var recording = false

    /**
     * No encoder is made here, because the frame size is known only once a frame arrives.
     */
    fun start() {
        recording = true
    }

    /** Synchronized with [stop], so the encoder is not released while a frame is in it. */
    @Synchronized
    fun onFrame(videoFrame: VideoFrame) {
        if (!recording) {
            return
        }

        if (encoder == null) {
            val rotatedWidth = videoFrame.rotatedWidth
            val rotatedHeight = videoFrame.rotatedHeight

            if (!useMp4) {
                // The name comes from the current millisecond, so recordings started at different
                // times do not overwrite each other.
                outputPath = context.cacheDir.absolutePath + '/' + System.currentTimeMillis()
                    .toString() + ".h264"
                encoder = H264Encoder(rotatedWidth, rotatedHeight, bitRate, outputPath)
            } else {
                outputPath = context.cacheDir.absolutePath + '/' + System.currentTimeMillis()
                    .toString() + ".mp4"
                // Mp4Encoder is built only on API 18 (JELLY_BEAN_MR2) and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    encoder = Mp4Encoder(rotatedWidth, rotatedHeight, bitRate, outputPath)
                }
            }
            encoder!!.start()
        }

        // This also runs on the frame that created the encoder, so that first frame is encoded
        // too.
        encoder!!.encodeFrame(YuvConverter.frameToNv21(videoFrame))
    }

    /**
     * 录制视频文件会先存到本地，调用该方法异步获取到录制总文件的二进制。
     * @param  mainThreadCall 主线程回调函数
     */
    fun <T> readFileAsync(workThreadCall: (ByteArray?) -> T, mainThreadCall: (T) -> Unit) {
        // The path is captured at call time, so a recording started later that changes outputPath
        // does not affect this read.
        val videoFile = File(outputPath)
        // The file is read and deleted on IO with workThreadCall, which gets null when there is no
        // file; mainThreadCall runs on Main.
        GlobalScope.launch(Dispatchers.Main) {
            val result = async(Dispatchers.IO) {
                val bytes = if (videoFile.exists()) FileBytesReader.readFileBytes(videoFile.path) else null
                // The file is deleted whether or not it was read, so a second call for the same
                // recording passes null to workThreadCall.
                videoFile.delete()
                workThreadCall(bytes)
            }.await()
            mainThreadCall(result)
        }
    }

    @Synchronized
    fun stop() {
        recording = false
        encoder?.stop()
        // Clearing the encoder makes the next frame after start create a new encoder and a new
        // file.
        encoder = null
    }
}
