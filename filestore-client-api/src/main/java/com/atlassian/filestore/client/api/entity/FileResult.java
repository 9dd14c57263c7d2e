package com.atlassian.filestore.client.api.entity;

import com.atlassian.fugue.Option;

import java.io.IOException;
import java.io.InputStream;

/**
 * Result of file retrieval from file store
 */
public interface FileResult {
    /**
     * Length of returned file. If range was requested it is the length of this range.
     * @return length of returned file
     */
    long getContentLength();

    /**
     * @return file content stream
     * @throws IOException if a byte input stream cannot be created
     */
    InputStream getInputStream() throws IOException;

    /**
     * Value of {@code Content-Range} HTTP header sent by the server, or {@code None}
     * if range was not requested.
     * @return content range, if range was requested.
     */
    Option<String> getContentRange();
}
