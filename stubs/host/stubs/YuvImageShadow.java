// Host stand-in: Robolectric's YuvImage.compressToJpeg writes nothing, so this shadow turns the
// NV21 data in the crop rectangle into ARGB and compresses it through Bitmap, as a device would.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvImageShadow {
    @RealObject
    private YuvImage real;

    /**
     * Reads the data as NV21 whatever its format and never checks that rectangle lies inside the
     * image, unlike Android's YuvImage, which also compresses YUY2 and throws for such a
     * rectangle.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = real.getYuvData();
        int[] strides = real.getStrides();
        int chromaStart = strides[0] * real.getHeight();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * strides[0] + x] & 0xff;
                int chroma = chromaStart + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                pixels[i++] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(),
                Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
