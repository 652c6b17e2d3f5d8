/*
 * Stages files on the local file system: stageIn opens the named file for reading, and stageOut
 * copies a stream into the named file, creating or truncating it.
 */
package org.solneno.core.sdk.attachments;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleFileStagingHandler implements FileStagingHandler {

    public InputStream stageIn(String sourceFileName) throws IOException {
        return new FileInputStream(sourceFileName);
    }

    public void stageOut(String targetFileName, InputStream fileStream) throws IOException {
        byte[] buff = new byte[4096];
        FileOutputStream fos = new FileOutputStream(targetFileName);
        try {
            int bytesRead;
            // Copies in 4096-byte chunks until end of stream; only the output file is closed, even
            // on failure, and the input stream is left to the caller.
            while ((bytesRead = fileStream.read(buff)) != -1) {
                fos.write(buff, 0, bytesRead);
            }
        } finally {
            fos.close();
        }
    }

}
