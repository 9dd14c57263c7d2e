/*
 * Checks the input rules and string forms of the entity types: byte range specifiers, artifact
 * lookup by file name, ChunkETag's digest and length checks, and how much a Failure shows of its
 * cause.
 */
package com.atlassian.filestore.client.api.entity;

import com.atlassian.filestore.client.api.Failure;
import com.atlassian.filestore.client.api.Failure.Reason;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EntityRulesTest {
    /**
     * Forty hex digits in both letter cases, so the passing case also shows that upper-case digits
     * are accepted.
     */
    private static final String SHA1 = "0123456789abcdefABCDEF0123456789abcdef01";

    @Test
    public void byteRangesGiveTheRangePartOfTheHeader() {
        assertEquals("0-1023", ByteRanges.simpleRange(0, 1023).getSpecifier());
        assertEquals("-500", ByteRanges.lastBytes(500).getSpecifier());
        assertEquals("100-", ByteRanges.from(100).getSpecifier());
        // An open range from 0 keeps the leading 0, unlike the suffix form of lastBytes, which
        // starts with a hyphen.
        assertEquals("0-", ByteRanges.from(0).getSpecifier());
    }

    @Test
    public void byteRangesRejectAnEmptySuffixAndANegativeOffset() {
        assertThrows(IllegalArgumentException.class, () -> ByteRanges.lastBytes(0));
        assertThrows(IllegalArgumentException.class, () -> ByteRanges.from(-1));
    }

    @Test
    public void artifactTypeMatchesOnlyTheExactFileName() {
        assertEquals(ArtifactType.DOCUMENT_TXT, ArtifactType.fromFileName("document.txt"));
        assertThrows(IllegalArgumentException.class, () -> ArtifactType.fromFileName("Document.txt"));
        assertThrows(IllegalArgumentException.class, () -> ArtifactType.fromFileName(null));
    }

    @Test
    public void chunkETagChecksItsDigestAndLengthAndJoinsThem() {
        assertEquals(SHA1 + "-1024", new ChunkETag(SHA1, 1024).toString());
        // Dropping one character leaves 39 digits. The next line keeps 40 but makes the first one
        // g, which is not hex.
        assertThrows(IllegalArgumentException.class, () -> new ChunkETag(SHA1.substring(1), 1));
        assertThrows(IllegalArgumentException.class, () -> new ChunkETag("g" + SHA1.substring(1), 1));
        assertThrows(IllegalArgumentException.class, () -> new ChunkETag(SHA1, -1));
        assertThrows(NullPointerException.class, () -> new ChunkETag(null, 1));
    }

    @Test
    public void failureNeedsAReasonAndTellsOnlyWhetherACauseIsSet() {
        assertThrows(NullPointerException.class, () -> Failure.builder(null));
        final Failure failure = new Failure(Reason.TRANSPORT_ERROR, new IOException("connection refused"));
        // A transport failure has no HTTP status, and its toString says only that a cause is set,
        // never the cause's message.
        assertFalse(failure.getHttpStatusCode().isDefined());
        assertTrue(failure.toString().contains("causeSet=true"));
        assertFalse(failure.toString().contains("connection refused"));
    }
}
