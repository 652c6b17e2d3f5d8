/*
 * Checks a round trip through SimpleFileStagingHandler: random bytes written with stageOut to a
 * temp file must read back unchanged through stageIn, and a missing source must raise IOException.
 */
package org.solneno.core.sdk.attachments;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

public class SimpleFileStagingHandlerTest {

    private final FileStagingHandler handler = new SimpleFileStagingHandler();

    @Test
    public void stagesOutAndInBeyondOneBuffer() throws IOException {
        // 3 * 4096 + 17 = 12305 bytes, so the data spans several 4096-byte blocks plus a 17-byte
        // remainder.
        byte[] data = new byte[3 * 4096 + 17];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        File target = File.createTempFile("staged", ".bin");
        target.deleteOnExit();

        handler.stageOut(target.getPath(), new ByteArrayInputStream(data));

        InputStream in = handler.stageIn(target.getPath());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
            read.write(b);
        in.close();
        assertArrayEquals(data, read.toByteArray());
    }

    @Test(expected = IOException.class)
    public void missingSourceIsAnIOException() throws IOException {
        handler.stageIn(new File("target", "no-such-file").getPath());
    }
}
