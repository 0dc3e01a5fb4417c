// Stand-in for WebRTC's YuvHelper, as shipped inside the RTC SDK: rotates the three I420 planes
// clockwise by 0, 90, 180 or 270 degrees into one tightly packed I420 buffer.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * Never checks the capacity of dst, unlike WebRTC, which throws IllegalArgumentException for a
     * destination too small; here a short dst fails inside put with IndexOutOfBoundsException
     * instead.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst,
                                  int srcWidth, int srcHeight, int rotationMode) {
        int chromaWidth = (srcWidth + 1) / 2;
        int chromaHeight = (srcHeight + 1) / 2;
        int ySize = srcWidth * srcHeight;
        int chromaSize = chromaWidth * chromaHeight;
        rotatePlane(srcY, srcStrideY, dst, 0, srcWidth, srcHeight, rotationMode);
        rotatePlane(srcU, srcStrideU, dst, ySize, chromaWidth, chromaHeight, rotationMode);
        rotatePlane(srcV, srcStrideV, dst, ySize + chromaSize, chromaWidth, chromaHeight, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstOffset,
                                    int width, int height, int rotationMode) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index;
                switch (rotationMode) {
                    case 90:
                        index = x * height + (height - 1 - y);
                        break;
                    case 180:
                        index = (height - 1 - y) * width + (width - 1 - x);
                        break;
                    case 270:
                        index = (width - 1 - x) * height + y;
                        break;
                    default:
                        index = y * width + x;
                }
                dst.put(dstOffset + index, src.get(y * srcStride + x));
            }
        }
    }
}
