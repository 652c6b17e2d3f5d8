/*
 * stageIn opens a named file as a stream; stageOut writes a given stream to a named file.
 */
package org.solneno.core.sdk.attachments;

import java.io.IOException;
import java.io.InputStream;

public interface FileStagingHandler {

    public InputStream stageIn(String sourceFileName) throws IOException;

    public void stageOut(String targetFileName, InputStream fileStream) throws IOException;

}
