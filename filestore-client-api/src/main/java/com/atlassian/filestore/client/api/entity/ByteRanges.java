package com.atlassian.filestore.client.api.entity;

public class ByteRanges {

    /**
     * Creates byte range between two byte offsets
     * @param firstByteOffset first byte to read. Absolute, from the start of the resource
     * @param lastByteOffset last byte to read. Absolute, from the start of the resource
     * @return immutable byte range
     */
    public static ByteRange simpleRange(long firstByteOffset, long lastByteOffset) {
        // Unlike the other factories, this one checks no bounds here.
        return new SimpleByteRange(firstByteOffset, lastByteOffset);
    }

    /**
     * Creates byte range of {@code length} bytes counting from the end
     * @param length length of the range at the end, measured backwards
     * @return immutable byte range
     */
    public static ByteRange lastBytes(final long length) {
        // Zero is rejected, so the suffix always asks for at least one byte.
        if (length <= 0) {
            throw new IllegalArgumentException("Length must be greater than zero");
        }
        return new ByteRange() {
            @Override
            public String getSpecifier() {
                // HTTP suffix form, e.g. lastBytes(500) gives "-500", the final 500 bytes.
                return "-" + length;
            }
        };
    }

    /**
     * Creates byte range starting from {@code offset} absolute value and having unlimited end
     * @param offset absolute byte offset that will stand as start of byte range
     * @return immutable byte range
     */
    public static ByteRange from(final long offset) {
        // Zero is allowed and gives "0-", the whole resource.
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be greater than or equal to zero");
        }
        return new ByteRange() {
            @Override
            public String getSpecifier() {
                // Open-ended form, e.g. from(100) gives "100-", byte 100 to the end.
                return offset + "-";
            }
        };
    }
}
