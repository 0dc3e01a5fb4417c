// Host stand-in for a camera's I420 frame buffer, as the RTC engine hands it to a track: three
// planes in heap buffers.
package stubs;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.webrtc.VideoFrame;

public class ArrayI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    public ArrayI420Buffer(int width, int height, byte[] y, byte[] u, byte[] v) {
        this.width = width;
        this.height = height;
        dataY = ByteBuffer.wrap(y);
        dataU = ByteBuffer.wrap(u);
        dataV = ByteBuffer.wrap(v);
    }

    /** A grey frame whose left half has luma lumaLeft and right half lumaRight. */
    public static VideoFrame frame(int width, int height, int rotation, int lumaLeft, int lumaRight) {
        byte[] y = new byte[width * height];
        for (int i = 0; i < y.length; i++) {
            y[i] = (byte) (i % width < width / 2 ? lumaLeft : lumaRight);
        }
        byte[] chroma = new byte[(width + 1) / 2 * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        return new VideoFrame(new ArrayI420Buffer(width, height, y, chroma, chroma.clone()), rotation);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    /**
     * release is empty here, unlike WebRTC's JavaI420Buffer, whose toI420 retains before returning
     * itself and whose release runs the release callback when the count reaches zero. Here the
     * planes stay readable after any release.
     */
    @Override
    public void release() {
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY;
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU;
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV;
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }
}
