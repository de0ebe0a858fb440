/*
 * Computes the CRC32 of a file's whole contents by reading it through a CheckedInputStream, which
 * updates the checksum as bytes pass through.
 */
package com.ixralix.peacockgallery.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public final class FileChecksum {

    public static long computeChecksum(String filePath)
            throws IOException {
        // If opening the file throws, the exception propagates and there is nothing to close.
        InputStream inputStream = new FileInputStream(filePath);
        Checksum checksum = new CRC32();
        CheckedInputStream checkedInputStream = new CheckedInputStream(inputStream, checksum);

        try {
            byte[] buffer = new byte[4096];
            // The loop body is empty because reading alone feeds the checksum. read returns -1
            // only at end of file, and an empty file yields 0.
            while(checkedInputStream.read(buffer, 0, buffer.length) >= 0) {}

            return checksum.getValue();
        } finally {
            // Closes the wrapper, and with it the file stream, even if a read throws.
            checkedInputStream.close();
        }
    }

}
