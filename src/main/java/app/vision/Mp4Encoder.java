/*
 * Encodes raw YUV frames to H.264 with MediaCodec and stores them in an MP4 file through
 * MediaMuxer. The constructor creates the muxer and configures the codec, start starts the codec,
 * encodeFrame queues each frame with a clock timestamp, and stop sends end of stream, drains, then
 * releases both. The muxer track is added lazily from the first output buffer by addVideoTrack,
 * which also starts the muxer, so samples are written only after that.
 */
package app.vision;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Mp4Encoder implements VideoEncoder {
    private final static String TAG = "RtcAIMp4Encoder";

    public int width;
    public int height;
    public MediaMuxer muxer;
    public MediaCodec codec;
    /**
     * -1 until addVideoTrack runs on the first output buffer; afterwards the track index for every
     * sample.
     */
    public int videoTrack;
    public boolean stopped = false;
    public long baseTimestamp = 0; // us

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Mp4Encoder(int inputWidth, int inputHeight, int bitRate, String outputPath) {

        this.width = inputWidth;
        this.height = inputHeight;

        try {
            stopped = false;
            videoTrack = -1;
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    inputWidth, inputHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);//码率
            // Timestamps come from the clock, so the frame rate is only a hint for rate control.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);//帧率
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {

        // Only the codec starts; the muxer waits for a track, which waits for the first encoder
        // output.
        codec.start();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void encodeFrame(byte[] frameBytes) {

        byte[] nv12Yuv = new byte[width * height * 3 / 2];
        YuvConverter.INSTANCE.copyYuvPlanes(frameBytes, nv12Yuv, width, height);

        queueFrame(nv12Yuv, presentationTimeUs());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void stop() {
        // End of stream makes the codec hand out the frames it still holds before the muxer closes.
        if (codec != null && muxer != null) {
            // If no input buffer frees within 10 ms, no drain happens; otherwise output is taken
            // until the end-of-stream buffer or 10 ms without output.
            int inputBufferIndex = codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex >= 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex;
                while ((outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufferIndex < 0) continue;
                    ByteBuffer outputBuffer = codec.getOutputBuffers()[outputBufferIndex];
                    // When no output came before stop, the track is added here so the muxer is
                    // started before any sample is written.
                    if (videoTrack == -1) videoTrack = addVideoTrack(outputBuffer, bufferInfo);
                    // Empty buffers, such as the end-of-stream one, and codec-config buffers are
                    // not samples; config data reaches the muxer through the track format.
                    if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(videoTrack, outputBuffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        }
        release();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void release() {
        // Set first so a queueFrame loop stops asking for output; nulling codec and muxer makes
        // later calls return at the null checks.
        stopped = true;
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void queueFrame(byte[] input, long presentationTimeUs) {
        if (codec == null || muxer == null) {
            Log.e(TAG, "mEncoder or mMediaMuxer is null");
            return;
        }

        if (input == null) {
            Log.e(TAG, "input yuv data is null");
            return;
        }

        int inputBufferIndex = codec.dequeueInputBuffer(10000L);
        Log.d(TAG, "inputBufferIndex: " + inputBufferIndex);
        // No input buffer within 10 ms: the frame is dropped.
        if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.e(TAG, "no valid buffer available");
            return;
        }

        codec.getInputBuffers()[inputBufferIndex].put(input);
        codec.queueInputBuffer(inputBufferIndex, 0, input.length, presentationTimeUs, 0);

        while (true) {
            if (stopped) {
                break;
            } else {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                Log.d(TAG, "outputBufferIndex: " + outputBufferIndex);
                // An encoder that holds this frame for now has no output yet; it comes with a later one.
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffers()[outputBufferIndex];
                    // Whatever the first output buffer is, it builds the track format; this must
                    // precede writeSampleData because addVideoTrack starts the muxer.
                    if (videoTrack == -1) {
                        Log.d(TAG, "this is first frame, call writeHeadInfo first");
                        videoTrack = addVideoTrack(outputBuffer, bufferInfo);
                    }
                    // A codec-config buffer is consumed by the track format and released without
                    // being written.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                    }
                    Log.d(TAG, "write outputBuffer");
                    muxer.writeSampleData(videoTrack, outputBuffer, bufferInfo);
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    break;
                }
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final int addVideoTrack(ByteBuffer outBuffer, MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer sps = null;
        ByteBuffer pps = null;

        // The scan walks backwards to index 4, and each 00 00 00 01 found overwrites sps and pps,
        // so the split lands on the earliest start code not at byte 0. Example: start code, 10 SPS
        // bytes, start code, 4 PPS bytes (22 bytes): the match at i=17 splits at 14, giving a
        // 14-byte sps and an 8-byte pps, both with start codes.
        byte[] outData = new byte[bufferInfo.size];
        outBuffer.limit(bufferInfo.offset + bufferInfo.size);
        outBuffer.position(bufferInfo.offset);
        outBuffer.get(outData);

        for (int i = bufferInfo.size - 1; i > 3; i--) {

            if (outData[i] == 1 && outData[i - 1] == 0 && outData[i - 2] == 0 && outData[i - 3] == 0) {
                sps = ByteBuffer.allocate(i - 3);
                pps = ByteBuffer.allocate(bufferInfo.size - (i - 3));
                sps.put(outData, 0, i - 3).position(0);
                pps.put(outData, i - 3, bufferInfo.size - (i - 3)).position(0);
            }
        }

        MediaFormat videoFormat = codec.getOutputFormat();
        // With no start code past the first, csd-0 and csd-1 stay unset and the codec's output
        // format is used as is.
        if ((sps != null) && (pps != null)) {
            videoFormat.setByteBuffer("csd-0", sps);
            videoFormat.setByteBuffer("csd-1", pps);
        }

        // addTrack must come before start, and no track can be added once the muxer has started;
        // this runs once because videoTrack then stops being -1.
        int videoTrackIndex = muxer.addTrack(videoFormat);
        Log.d(TAG, "videoTrackIndex: " + videoTrackIndex);
        muxer.start();
        return videoTrackIndex;
    }

    public final long presentationTimeUs() {
        // Microseconds from System.nanoTime, raised to baseTimestamp if lower.
        long presentationTimeUs = System.nanoTime() / 1000;
        if (presentationTimeUs < baseTimestamp) {
            // Timestamps never fall below baseTimestamp.
            presentationTimeUs = baseTimestamp;
        }
        return presentationTimeUs;
    }

}
