/*
 * Reads back a 100000-byte temp file whole and checks that UrlUtils.encodeUrl percent-encodes
 * spaces and CJK path characters as UTF-8 while leaving the query as it was.
 */
package app.vision

import app.audio.UrlUtils
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HelpersTest {
    @Test
    fun readsWholeFileAndEncodesUrls() {
        val file = File.createTempFile("bytes", ".bin")
        val content = ByteArray(100_000) { (it * 7).toByte() }
        file.writeBytes(content)
        assertArrayEquals(content, FileBytesReader.readFileBytes(file.path))
        file.delete()

        assertEquals("https://a.test/x%20y/%E4%BD%A0%E5%A5%BD/%E4%BD%A0?q=1&r=ü",
            UrlUtils.encodeUrl("https://a.test/x y/你好/你?q=1&r=ü"))
    }
}
