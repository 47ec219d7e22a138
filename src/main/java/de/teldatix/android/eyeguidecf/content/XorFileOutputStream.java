/*
 * A FileOutputStream that decides on its first array write whether to XOR the data: a stream
 * beginning with 'P', as a plain ZIP archive does, is written unchanged, while anything else is
 * combined with the inverted key byte by byte.
 */
package de.teldatix.android.eyeguidecf.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XorFileOutputStream extends FileOutputStream {
    /**
     * Null until the first write, then fixed for the life of the stream.
     */
    private Boolean xorMode = null;
    /**
     * Carried across write calls, so the key sequence continues over chunk boundaries instead of
     * restarting.
     */
    private int keyIndex = 0;
    private final byte[] key;

    public XorFileOutputStream(File _file, String _key) throws FileNotFoundException {
        super(_file);
        key = _key.getBytes();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Data starting with 'P' is written unchanged, anything else is XOR-decoded
        if (xorMode == null) {
            // The first byte of the first chunk decides, which reads buffer[offset] even when
            // count is 0.
            xorMode = buffer[offset] != (byte) 'P';
        }

        if (xorMode) {
            byte[] result = new byte[count];
            for (int i = 0; i < count; i++) {
                // Wraps the key position before use, so a key of length n repeats every n bytes.
                keyIndex %= key.length;
                // XOR each byte with the inverted key byte
                result[i] = (byte) ((buffer[offset + i] ^ (key[keyIndex] ^ 0xff)) & 0xff);
                keyIndex++;
            }
            super.write(result, 0, count);
        } else {
            super.write(buffer, offset, count);
        }
    }
}
