/*
 * Runs each feature once, end to end, against the local AiService: one camera frame to face
 * detection, five frames recorded to MP4 and sent to flash liveness, a sentence to speech, and a
 * synthetic tone streamed to speech to text. Results come back on the paused main looper, so each
 * stage sets the shared done flag in its callback, and idleMainUntil drives the looper until the
 * flag holds. The flag is reset before the next stage. Face detection starts first but is only
 * awaited after the recording has fed the shared track its frames.
 */
package app

import app.audio.AudioToTextListener
import app.audio.AudioToTextStreamer
import app.generic.OneShotFrameListener
import app.generic.RtcConfig
import app.speech.TtsClient
import app.vision.FaceAiClient
import app.vision.FaceApi
import app.vision.FrameRecorder
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoDataCallback
import com.qiniu.droid.rtc.ai.QNTextToSpeakAnalyzer
import com.qiniu.droid.rtc.ai.audio.QNAudioToText
import com.qiniu.droid.rtc.ai.audio.QNAudioToTextParam
import com.qiniu.droid.rtc.ai.tts.QNTTSParam
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import stubs.AiService
import stubs.ArrayI420Buffer

/**
 * The library as an app joins it, against the stand-in AI service; run on its own with
 * `mvn -B test -Dtest=Example`. It prints each result as it comes.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val service = AiService()
        RtcConfig.aiBaseUrl = service.baseUrl
        // An I420 frame of 320 x 240 holds 76800 luma bytes plus two quarter-size chroma planes,
        // 76800 * 3 / 2 = 115200 bytes, the size given to both codec buffers.
        val frameSize = 320 * 240 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameSize, frameSize) { input, output ->
            output.put(input)
        })
        val track = QNTrack()
        var done = false

        // One frame from the track to face detection.
        OneShotFrameListener(track, { frame ->
            FaceAiClient().detectFace(frame, true) {
                println("face detect: errorCode=${it.errorCode} errorMsg=${it.errorMsg}")
                done = true
            }
        }, { println("face detect: no frame came") }).start()

        // A few frames recorded to MP4, then the file to flash liveness.
        val recorder = FrameRecorder(RuntimeEnvironment.getApplication(), 1_000_000, true)
        val recording = QNVideoDataCallback { recorder.onFrame(it) }
        track.addVideoDataCallback(recording)
        recorder.start()
        repeat(5) { track.deliverFrame(ArrayI420Buffer.frame(320, 240, 0, 40 + it * 30, 200)) }
        recorder.stop()
        track.removeVideoDataCallback(recording)
        // Waits for face detection before done is reused; if no frame came, the second callback
        // only prints, and this wait times out.
        idleMainUntil { done }
        done = false
        // The first lambda gets the file's bytes, or null if nothing was recorded, and its return
        // value, here the flash liveness result, is what the second lambda receives on the main
        // looper.
        recorder.readFileAsync({ bytes: ByteArray? ->
            println("recorded: ${bytes?.size} bytes of MP4")
            FaceApi().faceFlashLive(bytes)
        }, {
            println("flash live: errorCode=${it.errorCode} errorMsg=${it.errorMsg}")
            done = true
        })
        idleMainUntil { done }

        // A sentence to speech.
        done = false
        val param = QNTTSParam()
        param.text = "The library speaks this sentence."
        TtsClient().synthesize(param, QNTextToSpeakAnalyzer.QNTextToSpeakCallback {
            println("text to speech: errorCode=${it.errorCode} ${it.audioBytes?.size} bytes of WAV")
            done = true
        })
        idleMainUntil { done }

        // A second of a 440 Hz tone, 16-bit mono at 16 kHz, streamed to speech to text.
        val audio = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 16000) audio.putShort((8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
        audio.rewind()
        var transcript = ""
        done = false
        val streamer = AudioToTextStreamer(object : AudioToTextListener {
            override fun onAudioToText(audioToText: QNAudioToText) {
                transcript = audioToText.text
                println("speech to text: $transcript")
            }
            override fun onStart() = println("speech to text: started")
            override fun onError(errorType: Int, errorMessage: String) = println("speech to text: error $errorType $errorMessage")
            override fun onStop() {
                println("speech to text: stopped")
                done = true
            }
        })
        // start does nothing until audio has been appended (see
        // AudioToTextStreamerTest.startBeforeAnyAudioDoesNothing), so a zero-length append with
        // the 16 kHz rate goes first.
        streamer.appendAudio(audio, 0, 16000)
        streamer.start(QNAudioToTextParam())
        idleMainUntil { streamer.isRecording() }
        while (audio.hasRemaining()) {
            // 3200 bytes are 1600 samples, a tenth of a second at 16 kHz, so ten appends cover the
            // 32000-byte tone, and the 100 ms sleep paces them in real time.
            streamer.appendAudio(audio, 3200, 16000)
            Thread.sleep(100)
        }
        // AiService answers each binary message with the seconds received so far at two bytes a
        // sample: 32000 / 2 / 16000 = 1.00 s once the whole tone is in.
        idleMainUntil { transcript == "1.00 s" }
        streamer.stop()
        idleMainUntil { done }
        service.shutdown()
    }
}
