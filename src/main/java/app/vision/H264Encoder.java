/*
 * Encodes raw YUV frames to H.264 with a MediaCodec encoder and writes the encoded stream straight
 * to a file, with no container. Calls go constructor, which configures the codec, then start,
 * which opens the file and starts the codec, then encodeFrame per frame, then stop, which drains
 * the codec and closes the file. Each frame is queued with a clock-based timestamp and at most one
 * output buffer is collected per call; handleOutput keeps the codec-config bytes and puts them in
 * front of each key frame.
 */
package app.vision;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Encoder implements VideoEncoder {
    private final static String TAG = "RtcAIMp4Encoder";

    public int width;
    public int height;
    public MediaCodec codec;
    public boolean stopped = false;
    public String outputPath = "";
    public BufferedOutputStream outputStream;
    /**
     * Floor for presentation timestamps; presentationTimeUs clamps to it.
     */
    public long baseTimestamp = 0; // us

    /**
     * Set by handleOutput from a codec-config buffer and read for every key frame written after
     * it.
     */
    public byte[] codecConfig;

    public H264Encoder(int inputWidth, int inputHeight, int bitRate, String outputPath) {

        this.outputPath = outputPath;
        this.width = inputWidth;
        this.height = inputHeight;

        try {
            stopped = false;

            codec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    inputWidth, inputHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);//码率
            // Timestamps come from the clock, so the frame rate is only a hint for rate control.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);//帧率
            // Asks for a key frame about every second; each one is written with codecConfig in
            // front.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {

        // Opening the file first means outputStream is ready before any frame is encoded.
        openOutputFile();
        codec.start();
    }

    @Override
    public void encodeFrame(byte[] frameBytes) {

        // A 640x480 frame needs 460800 bytes: the Y plane plus two quarter-size chroma planes.
        byte[] nv12Yuv = new byte[width * height * 3 / 2];
        YuvConverter.INSTANCE.copyYuvPlanes(frameBytes, nv12Yuv, width, height);

        queueFrame(nv12Yuv, presentationTimeUs());
    }

    @Override
    public void stop() {
        // End of stream makes the codec hand out the frames it still holds before the file closes.
        if (codec != null) {
            // If no input buffer frees within 10 ms, the drain is skipped and the codec is
            // released with whatever it still holds.
            int inputBufferIndex = codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex >= 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex;
                // Stops when no output arrives within 10 ms or the end-of-stream buffer comes
                // back; negative status codes such as a format change are skipped.
                while ((outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufferIndex < 0) continue;
                    handleOutput(outputBufferIndex, codec.getOutputBuffers()[outputBufferIndex], bufferInfo);
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        }
        // releaseCodec nulls codec, so later queueFrame calls return at the null check.
        releaseCodec();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call only sets stopped again, because codec is already null.
     */
    public final void releaseCodec() {
        stopped = true;
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    public final void queueFrame(byte[] input, long presentationTimeUs) {
        if (codec == null) {
            Log.e(TAG, "mEncoder or mMediaMuxer is null");
            return;
        }

        if (input == null) {
            Log.e(TAG, "input yuv data is null");
            return;
        }

        // Waits up to 10 ms for an input buffer; when none is free the frame is dropped, not
        // retried.
        int inputBufferIndex = codec.dequeueInputBuffer(10000L);
        Log.d(TAG, "inputBufferIndex: " + inputBufferIndex);
        if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.e(TAG, "no valid buffer available");
            return;
        }

        codec.getInputBuffers()[inputBufferIndex].put(input);
        codec.queueInputBuffer(inputBufferIndex, 0, input.length, presentationTimeUs, 0);

        // Takes at most one output buffer per input frame; leaves when none is ready within 10 ms
        // or stop is called.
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
                // Negative codes other than try-again, e.g. output format changed, carry no data,
                // so the loop asks again.
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffers()[outputBufferIndex];
                    handleOutput(outputBufferIndex, outputBuffer, bufferInfo);
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    break;
                }
            }
        }
    }

    public final void handleOutput(int outputBufferIndex, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        byte[] output = new byte[bufferInfo.size];
        outputBuffer.get(output);
        // Flags are compared by exact value: only buffers flagged solely CODEC_CONFIG or solely
        // SYNC_FRAME take the first two branches, and all others are written as is. Example: 30
        // config bytes and a 5000-byte key frame give one 5030-byte write.
        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            // SPS/PPS, kept to be prepended to the next key frame
            codecConfig = output;

        } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
            final int len = bufferInfo.size + codecConfig.length;
            byte[] result = new byte[len];
            System.arraycopy(codecConfig, 0, result, 0, codecConfig.length);
            System.arraycopy(output, 0, result, codecConfig.length, output.length);
            writeBytes(result, 0, result.length);

        } else {
            writeBytes(output, 0, output.length);
        }
    }

    public final void writeBytes(byte[] array, int offset, int length) {
        try {
            outputStream.write(array, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any existing file at outputPath so each recording starts empty; a failure to open is
     * only printed.
     */
    public final void openOutputFile() {
        File f = new File(outputPath);
        if (f.exists()) f.delete();
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final long presentationTimeUs() {
        // Microseconds from System.nanoTime, e.g. 5000000000 ns becomes 5000000 us; the clock does
        // not go backwards, so frames get rising timestamps.
        long presentationTimeUs = System.nanoTime() / 1000;
        if (presentationTimeUs < baseTimestamp) {
            // Timestamps never fall below baseTimestamp.
            presentationTimeUs = baseTimestamp;
        }
        return presentationTimeUs;
    }

}
