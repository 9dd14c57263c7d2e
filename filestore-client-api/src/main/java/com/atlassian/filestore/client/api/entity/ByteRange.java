package com.atlassian.filestore.client.api.entity;

/**
 * A range of bytes of a resource, created by {@link ByteRanges}.
 */
public interface ByteRange {
    /**
     * @return the range part of the HTTP Range header, without "bytes=", e.g. "0-1023"
     */
    String getSpecifier();
}
