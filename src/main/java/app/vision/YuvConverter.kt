/*
 * Produces NV21 bytes from WebRTC frames. frameToNv21 first rotates the frame into a packed I420
 * copy and then calls convertI420ToNv21 to interleave its chroma. copyYuvPlanes instead swaps the
 * byte order within each interleaved chroma pair.
 */
package app.vision

import java.nio.ByteBuffer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrame.I420Buffer
import org.webrtc.YuvHelper

internal object YuvConverter {

    fun copyYuvPlanes(
        src: ByteArray?, dst: ByteArray?,
        width: Int, height: Int
    ) {
        // Null arrays are skipped. Arrays shorter than width*height*3/2 throw inside the try and
        // are only logged.
        if ((src == null) || (dst == null)) return
        val size = width * height
        try {
            System.arraycopy(src, 0, dst, 0, size)

            var i = 0
            while (i < size / 2) {
                // For width 4 and height 2, size is 8 and chroma bytes 8..11 form the pairs (8,9)
                // and (10,11). This loop and the next one swap each pair.
                dst[i + size + 1] = src[i + size]
                i += 2
            }
            var i1 = 0
            while (i1 < size / 2) {
                dst[i1 + size] = src[i1 + size + 1]
                i1 += 2
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun frameToNv21(frame: VideoFrame): ByteArray {
        val width = frame.rotatedWidth
        val height = frame.rotatedHeight
        val needsRelease: Boolean
        val i420Buffer: I420Buffer = if (frame.buffer is I420Buffer) {
            needsRelease = false
            frame.buffer as I420Buffer
        } else {
            // toI420 returns a new buffer owned here, which is released only after I420Rotate has
            // read its planes.
            needsRelease = true
            frame.buffer.toI420()
        }

        val i420 = ByteBuffer.allocateDirect(width * height * 3 / 2)
        YuvHelper.I420Rotate(
            i420Buffer.dataY, i420Buffer.strideY,
            i420Buffer.dataU, i420Buffer.strideU,
            i420Buffer.dataV, i420Buffer.strideV, i420,
            i420Buffer.width, i420Buffer.height,
            frame.rotation
        )
        if (needsRelease) i420Buffer.release()
        i420.rewind()
        val i420Bytes = ByteArray(i420.remaining())
        i420.get(i420Bytes)

        val nv21 = ByteBuffer.allocate(width * height * 3 / 2)
        convertI420ToNv21(i420Bytes, nv21.array(), width, height)
        nv21.rewind()
        return nv21.array()
    }

    fun convertI420ToNv21(
        i420ByteArray: ByteArray?,
        nv21ByteArray: ByteArray?,
        width: Int, height: Int
    ) {
        val nv21 = nv21ByteArray ?: ByteArray(i420ByteArray!!.size)
        val ySize = width * height
        val uvSize = width * height / 4
        System.arraycopy(i420ByteArray, 0, nv21, 0, ySize)
        var j = 0
        var i = ySize
        while (i < ySize + uvSize) {
            // I420 places all U bytes and then all V bytes after Y, while NV21 wants V,U pairs.
            // For 4x2 (ySize 8, uvSize 2), nv21[8]=i420[10] and nv21[9]=i420[8].
            nv21[ySize + j * 2] = i420ByteArray!![ySize + uvSize + j]     // v
            nv21[ySize + j * 2 + 1] = i420ByteArray[ySize + j]   // u
            i++
            j++
        }
    }
}
