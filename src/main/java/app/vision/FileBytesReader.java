package app.vision;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a whole file into one byte array, returns null when its length cannot fit an int-sized
 * array, and rethrows any I/O failure unchecked after closing the stream.
 */
public class FileBytesReader {
    public static byte[] readFileBytes(String filePath) {
        File file = new File(filePath);
        long fileSize = file.length();
        if (fileSize > Integer.MAX_VALUE) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[(int) fileSize];
            int offset = 0;
            int numRead;
            // read may return fewer bytes than asked, so the loop keeps filling from offset until
            // the buffer is full or read returns -1.
            while (offset < buffer.length
                    && (numRead = inputStream.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            // Ending early leaves the buffer short, which becomes an error rather than a partly
            // filled result.
            if (offset != buffer.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }
            return buffer;
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception propagates unchanged.
        throw (T) thrown;
    }
}
