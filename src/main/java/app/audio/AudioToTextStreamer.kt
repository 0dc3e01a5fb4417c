package app.audio

import com.qiniu.droid.rtc.ai.audio.QNAudioToText
import com.qiniu.droid.rtc.ai.audio.QNAudioToTextParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.util.Collections

/**
 * 音频转文本流传输器，将音频数据分批交给 [AudioStreamWorker] 并转发转写结果。
 *
 * 该类管理音频流的传输过程，提供开始、停止和添加音频数据的功能。
 * 它把音频数据交给 [AudioStreamWorker] 处理。
 *
 * @param listener 音频转文本事件监听器
 */
class AudioToTextStreamer(val listener: AudioToTextListener) {
    /** 音频采样率（Hz），从添加音频数据时获取 */
    var sampleRate = 0

    /** 标识是否正在录音 */
    @Volatile
    var recording = false
    /** 标识是否已开始传输 */
    @Volatile
    var sending = false

    /**
     * 音频流传输引擎实例（懒加载）
     */
    private val engine: AudioStreamWorker by lazy {
        AudioStreamWorker(object : AudioToTextListener {

            override fun onStart() {
                listener.onStart()
                // Audio queued before the worker reports start is dropped; recording becomes true
                // only here, so appendAudio queues nothing earlier.
                pendingChunks.clear()
                recording=true
                sendPendingChunks()
            }
            override fun onError(code: Int, msg: String) {
                listener.onError(code, msg)
                sending = false
                recording = false
            }

            override fun onStop() {
                listener.onStop()
                sending = false
                recording = false
            }

            override fun onAudioToText(audioToText: QNAudioToText) {
                listener.onAudioToText(audioToText)
            }
        })
    }

    /** Filled on the audio thread and emptied by the pump, so every access takes the list's lock. */
    val pendingChunks: MutableList<ByteArray> = Collections.synchronizedList(arrayListOf<ByteArray>())


    /**
     * 开始音频流传输
     *
     * 启动 [AudioStreamWorker] 并开始传输音频数据。
     * 如果已经在传输中或需要先调用 [appendAudio] 设置采样率，则不执行操作。
     *
     * @param params 音频转文本的配置参数
     */
    fun start(params: QNAudioToTextParam) {
        // sampleRate is set only by appendAudio, so start does nothing until at least one buffer
        // with a non-zero rate has arrived.
        if (sending || recording || sampleRate <= 0) {
            return
        }
        // sending is set before the asynchronous start so a second call returns early.
        sending = true
        GlobalScope.launch(Dispatchers.Main) {
            // A stop that came before this runs leaves the worker unstarted.
            if (sending) engine.start(params, sampleRate)
        }
    }

    /**
     * 停止音频流传输
     *
     * 停止音频传输并停止 [AudioStreamWorker]。
     * 如果未开始传输，则不执行任何操作。
     */
    fun stop() {
        // sending is set from start on, so a stop before the worker calls onStart still stops it.
        if (!sending) {
            return
        }
        sending = false
        recording = false
        engine.stop()
        pendingChunks.clear()
    }
    /**
     * 向流传输器添加音频数据
     *
     * 将新的音频数据添加到待发送队列。数据会在 [start] 调用后自动发送。
     *
     * @param audioData 音频数据缓冲区
     * @param length 音频数据长度
     * @param sampleRate 音频采样率（Hz）
     */
    fun appendAudio(audioData: ByteBuffer, length: Int, sampleRate: Int) {
        // A zero rate keeps the previously stored rate.
        if (sampleRate != 0) {
            this.sampleRate = sampleRate
        }
        try {
            if (recording) {
                val byteArray = ByteArray(length)
                // Reads length bytes from the buffer's current position and advances it; fewer
                // remaining bytes throw and the chunk is skipped.
                audioData.get(byteArray, 0, length)
                pendingChunks.add(byteArray)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 每 200 毫秒将缓存的音频块合并后交给 [AudioStreamWorker]，直到停止录音。 */
    fun sendPendingChunks() {
        GlobalScope.launch {
            try {
                var haveChunk = false
                while (true) {
                    // haveChunk is false on the first pass, so nothing is sent until one 200 ms
                    // wait has passed.
                    if (haveChunk) {
                        // Snapshot the queue so merging works on a fixed list; the copy and the
                        // clear hold the lock together, so no chunk appended meanwhile is lost.
                        val chunks = ArrayList<ByteArray>()
                        synchronized(pendingChunks) {
                            chunks.addAll(pendingChunks)
                            pendingChunks.clear()
                        }

                        if (chunks.isNotEmpty()) {
                            // Chunks are concatenated in arrival order; for example, sizes 320 and
                            // 640 give one 960-byte array.
                            val allLength = chunks.sumOf { it.size }
                            val merged = ByteArray(allLength)
                            var writeIndex = 0
                            chunks.forEach { chunk ->
                                System.arraycopy(chunk, 0, merged, writeIndex, chunk.size)
                                writeIndex += chunk.size
                            }
                            engine.sendAudio(merged)
                        }
                        haveChunk = false
                    }
                    // Checked after each send, so a final batch is flushed before the loop exits
                    // once recording turns false.
                    if (!isRecording()) {
                        break
                    }
                    delay(200)
                    haveChunk = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    fun isRecording(): Boolean {
        return recording
    }

    fun isSending(): Boolean {
        return sending
    }
}
