/*
 * Turns WebRTC video frames into upright JPEG bytes or RGB_565 bitmaps, recompresses and downsizes
 * bitmaps, and mirrors JPEG images. writeFrameAsJpeg is the core path: it gets I420 planes,
 * rotates them by the frame's rotation, interleaves the chroma into NV21 and lets YuvImage encode
 * the JPEG; frameToBitmap decodes that JPEG and may scale it. maxWidth and maxHeight are shared
 * bounds read by both frameToBitmap and compressBitmap.
 */
package app.vision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class FrameConverter {

    /**
     * Static and non-final, so a change affects every later resize in the process.
     */
    public static float maxWidth = 240f;
    public static float maxHeight = 320f;

    public static Bitmap frameToBitmap(VideoFrame frame, boolean enableResize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FrameConverter.writeFrameAsJpeg(frame, out);
        byte[] bytes = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap oriBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (enableResize) {
            // Scales only when both sides exceed the bounds; the larger ratio leaves one side at
            // its bound and the other at or above it. Example: 1280x720 gives max(0.1875, 0.444) =
            // 0.444, about 569x320.
            if (oriBitmap.getWidth() > maxWidth && oriBitmap.getHeight() > maxHeight) {
                float scaleRatio = Math.max(maxWidth / oriBitmap.getWidth(), maxHeight / oriBitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scaleRatio, scaleRatio);
                return Bitmap.createBitmap(oriBitmap, 0, 0,
                        oriBitmap.getWidth(), oriBitmap.getHeight(), matrix, true);
            } else {
                return oriBitmap;
            }
        }

        return oriBitmap;
    }

    public static Bitmap frameToBitmap(VideoFrame frame) {
        return frameToBitmap(frame, true);
    }

    /**
     * 将 bitmap 以 JPEG 重新压缩，过大时再缩放
     *
     * @param oriBitmap 原始 bitmap
     * @return 压缩后、可能被缩放过的 bitmap
     */
    public static Bitmap compressBitmap(Bitmap oriBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 以 JPEG 质量 50 压缩
        oriBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] bitmapBytes = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        // Same rule as frameToBitmap: 480x640 gives ratio 0.5 and 240x320, while 200x1000 stays
        // unchanged because its width is within bounds.
        if (bitmap.getWidth() > maxWidth && bitmap.getHeight() > maxHeight) {
            float scaleRatio = Math.max(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRatio, scaleRatio);
            return Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }

    }

    public static void writeFrameAsJpeg(VideoFrame frame, OutputStream out) {
        // 获取原始 rotatedWidth 和 rotatedHeight
        int rotatedWidth = frame.getRotatedWidth();
        int rotatedHeight = frame.getRotatedHeight();
        // True only when toI420 made a new buffer, which this method then owns and releases; a
        // buffer that already is I420 belongs to the frame.
        boolean shouldReleaseI420 = false;

        VideoFrame.I420Buffer i420;
        if (!(frame.getBuffer() instanceof VideoFrame.I420Buffer)) {
            i420 = frame.getBuffer().toI420();
            shouldReleaseI420 = true;
        } else {
            i420 = (VideoFrame.I420Buffer) frame.getBuffer();
        }
        // 进行 I420 数据旋转
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(rotatedWidth * rotatedHeight * 3 / 2);
        YuvHelper.I420Rotate(i420.getDataY(), i420.getStrideY(),
                i420.getDataU(), i420.getStrideU(), i420.getDataV(), i420.getStrideV(),
                byteBuffer, i420.getWidth(), i420.getHeight(), frame.getRotation());
        if (shouldReleaseI420) {
            i420.release();
        }
        // 进行 I420 转 NV21 操作
        byteBuffer.rewind();
        byte[] i420Bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(i420Bytes);
        ByteBuffer nv21Buffer = ByteBuffer.allocate(rotatedWidth * rotatedHeight * 3 / 2);
        FrameConverter.convertI420ToNv21(i420Bytes, nv21Buffer.array(), rotatedWidth, rotatedHeight);
        nv21Buffer.rewind();

        // YuvImage reads the NV21 bytes in the rotated dimensions; JPEG quality 100 keeps the most
        // detail.
        YuvImage yuvImage = new YuvImage(nv21Buffer.array(), ImageFormat.NV21, rotatedWidth,
                rotatedHeight, null);
        yuvImage.compressToJpeg(new Rect(10, 0, rotatedWidth, rotatedHeight), 100, out);
    }

    // I420 字节转换 NV21 字节
    public static void convertI420ToNv21(byte[] i420Src, byte[] nv21Dst, int width, int height) {
        if (nv21Dst == null) {
            nv21Dst = new byte[i420Src.length];
        }
        // Y is copied as is; then each of the frameSize/4 chroma positions writes V (from j +
        // frameSize/4) before U (from j), giving NV21's interleaved VU layout. Example: 4x2 frame,
        // frameSize 8, U at 8..9 and V at 10..11, output bytes 8..11 are V0 U0 V1 U1.
        int frameSize = width * height;
        int offset = frameSize;
        int i = frameSize + frameSize / 4;
        int j = frameSize;
        System.arraycopy(i420Src, 0, nv21Dst, 0, frameSize);
        while (j < i) {
            nv21Dst[offset] = i420Src[j + frameSize / 4];
            nv21Dst[offset + 1] = i420Src[j];
            j++;
            offset += 2;
        }
    }

    public static byte[] mirrorJpeg(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // 创建一个相同尺寸的可变的位图区,用于绘制水平镜像后的图像
        Bitmap dstbmp = Bitmap.createBitmap(
                src.getWidth(),
                src.getHeight(),
                src.getConfig());
        Canvas canvas = new Canvas(dstbmp);
        //画图片
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        // Scaling x by -1 and then translating by the width maps x to width - x, drawing a
        // horizontal mirror inside the canvas.
        matrix.setScale(-1, 1);
        matrix.postTranslate(src.getWidth(), 0);
        canvas.drawBitmap(src, matrix, paint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dstbmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
