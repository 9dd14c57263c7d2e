/*
 * Holds a chunk's SHA-1 hex digest and its byte length, both checked on construction, and renders
 * them as the digest, a dash and the length.
 */
package com.atlassian.filestore.client.api.entity;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class ChunkETag {
    private static final String DELIM = "-";
    /**
     * The anchored pattern accepts exactly 40 hex digits in either letter case, and the case is
     * kept as given.
     */
    private static final Pattern sha1Pattern = Pattern.compile("^[0-9a-fA-F]{40}$");

    private final String sha1;
    private final int length;

    public ChunkETag(String sha1, int length) {
        this.sha1 = validSha1(sha1);
        this.length = notNegative(length);
    }

    private static int notNegative(int length) {
        // Zero passes; only negative lengths are rejected.
        if (length < 0) throw new IllegalArgumentException("Length must not be negative:" + length);
        return length;
    }

    private static String validSha1(String sha1) {
        // A null digest fails at requireNonNull with a NullPointerException, not an
        // IllegalArgumentException.
        if (!sha1Pattern.matcher(Objects.requireNonNull(sha1)).matches())
            throw new IllegalArgumentException("Malformed SHA1:" + sha1);
        return sha1;
    }

    @Nonnull
    public String getSha1() {
        return sha1;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        // For example, a length of 1024 yields the digest followed by "-1024".
        return sha1 + DELIM + length;
    }
}
