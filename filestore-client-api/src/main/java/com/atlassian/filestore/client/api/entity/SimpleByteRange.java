package com.atlassian.filestore.client.api.entity;

/**
 * Byte range between two absolute byte offsets, both included. The offsets are not checked.
 */
final class SimpleByteRange implements ByteRange {
    private final long firstByteOffset;
    private final long lastByteOffset;

    SimpleByteRange(long firstByteOffset, long lastByteOffset) {
        this.firstByteOffset = firstByteOffset;
        this.lastByteOffset = lastByteOffset;
    }

    @Override
    public String getSpecifier() {
        return firstByteOffset + "-" + lastByteOffset;
    }
}
