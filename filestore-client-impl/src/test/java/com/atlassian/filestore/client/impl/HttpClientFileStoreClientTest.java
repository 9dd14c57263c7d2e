/*
 * Exercises each FileStoreClient call end to end over HTTP against a FileStoreServer that is
 * started once, on a free loopback port, for the whole class. One client and one registered
 * identity are shared by all tests. Each test therefore uploads its own files and reads them back
 * by the ids it gets, never relying on files from another test. The helpers value, upload, read
 * and assertFailure unwrap the Either results, and value fails the test with the Failure's text
 * when a call that should succeed does not.
 */
package com.atlassian.filestore.client.impl;

import com.atlassian.filestore.client.ConnectionDetail;
import com.atlassian.filestore.client.api.Failure;
import com.atlassian.filestore.client.api.Failure.Reason;
import com.atlassian.filestore.client.api.FileStoreClient;
import com.atlassian.filestore.client.api.Success;
import com.atlassian.filestore.client.api.entity.ArtifactType;
import com.atlassian.filestore.client.api.entity.ByteRanges;
import com.atlassian.filestore.client.api.entity.ClientIdentity;
import com.atlassian.filestore.client.api.entity.File;
import com.atlassian.filestore.client.api.entity.FileResult;
import com.atlassian.fugue.Either;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import filestore.stub.FileStoreServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each call of the client, created by the factory, against the file store stand-in.
 */
public class HttpClientFileStoreClientTest
{
    private static HttpServer server;
    private static String endpoint;
    private static FileStoreClient client;
    private static ClientIdentity identity;

    @BeforeClass
    public static void startFileStore() throws IOException
    {
        // Port 0 lets the system pick a free port, and the endpoint is then built from the port
        // actually bound.
        server = FileStoreServer.start(0);
        endpoint = "http://localhost:" + server.getAddress().getPort();
        client = FileStoreClientFactory.createClient(endpoint);
        // When registration fails, value fails here, so the class setup aborts and no test runs
        // with a missing identity.
        identity = value(client.registerClient("tests", "The client's tests"));
    }

    @AfterClass
    public static void stopFileStore() throws IOException
    {
        client.close();
        server.stop(0);
    }

    @Test
    public void registerClientGivesANewIdentityWithItsDetail()
    {
        final ClientIdentity registered = value(client.registerClient("other", "Another client, Ω"));
        // Each registration yields a fresh client id, distinct from the shared one.
        assertNotEquals(identity.getClientId(), registered.getClientId());
        assertFalse(registered.getSecretKey().isEmpty());
        assertEquals("other", registered.getDetail().getName());
        // The Ω checks that non-ASCII text survives the round trip through the JSON request and
        // answer.
        assertEquals("Another client, Ω", registered.getDetail().getDescription());
    }

    @Test
    public void uploadFileKeepsTheNameAndListsTheArtifacts()
    {
        // The space and the ampersand must be URL-encoded in the query, so getting the name back
        // unchanged shows that the encoding and the decoding match.
        final File named = upload("my notes & more.txt", "Hello");
        assertEquals("my notes & more.txt", named.getName());
        // A name ending in .txt gives a DOCUMENT_TXT artifact, while the unnamed upload below
        // gives none.
        assertEquals(ArtifactType.DOCUMENT_TXT, named.getArtifacts().get(0).getType());
        final File unnamed = upload(null, "Hello");
        assertNull(unnamed.getName());
        assertTrue(unnamed.getArtifacts().isEmpty());
    }

    @Test
    public void getFileReadsTheMetadata()
    {
        final File uploaded = upload("notes.txt", "Hello");
        final File read = value(client.getFile(identity, uploaded.getId()));
        assertEquals(uploaded.getId(), read.getId());
        assertEquals("notes.txt", read.getName());
        // Equal hrefs show that the metadata call describes the same artifacts as the upload
        // answer.
        assertEquals(uploaded.getArtifacts().get(0).getHref(), read.getArtifacts().get(0).getHref());
    }

    @Test
    public void downloadOriginalFileGivesTheWholeFile() throws IOException
    {
        final FileResult result = value(client.downloadOriginalFile(identity, upload(null, "0123456789").getId()));
        // The content 0123456789 is 10 bytes, and a download without a range carries no
        // Content-Range.
        assertEquals(10, result.getContentLength());
        assertFalse(result.getContentRange().isDefined());
        assertEquals("0123456789", read(result));
    }

    @Test
    public void downloadOriginalFileGivesTheRangeAskedFor() throws IOException
    {
        final String fileId = upload(null, "0123456789").getId();
        final FileResult result = value(client.downloadOriginalFile(identity, fileId, ByteRanges.simpleRange(2, 4)));
        // simpleRange(2, 4) includes both ends, so 3 bytes, 234, come back, and the header reports
        // the total size of 10.
        assertEquals("bytes 2-4/10", result.getContentRange().get());
        assertEquals(3, result.getContentLength());
        assertEquals("234", read(result));
        // from(10) starts just past the last offset, 9, of a 10-byte file. The 416 answer surfaces
        // as BAD_STATUS with the status kept.
        assertFailure(Reason.BAD_STATUS, 416, client.downloadOriginalFile(identity, fileId, ByteRanges.from(10)));
    }

    @Test
    public void downloadArtifactGivesTheTextDocument() throws IOException
    {
        final String fileId = upload("notes.txt", "Hello, world").getId();
        assertEquals("Hello, world", read(value(client.downloadArtifact(identity, fileId, ArtifactType.DOCUMENT_TXT))));
        // lastBytes(5) of the 12-byte Hello, world covers offsets 7 to 11, which is world.
        assertEquals("world", read(value(client.downloadArtifact(identity, fileId, ArtifactType.DOCUMENT_TXT, ByteRanges.lastBytes(5)))));
    }

    @Test
    public void copyFileCreatesAnotherFileWithTheSameContent() throws IOException
    {
        final File source = upload("notes.txt", "Hello");
        final File copy = value(client.copyFile(identity, source.getId()));
        assertNotEquals(source.getId(), copy.getId());
        // The copy gets a new id but keeps the source's name and bytes.
        assertEquals("notes.txt", copy.getName());
        assertEquals("Hello", read(value(client.downloadOriginalFile(identity, copy.getId()))));
    }

    @Test
    public void deleteFileRemovesTheFile()
    {
        final String fileId = upload(null, "Hello").getId();
        // deleteFile's Success carries no value, so only isRight is checked.
        assertTrue(client.deleteFile(identity, fileId).isRight());
        // A 404 after deletion maps to FILE_NOT_FOUND rather than to the generic BAD_STATUS.
        assertFailure(Reason.FILE_NOT_FOUND, 404, client.getFile(identity, fileId));
    }

    @Test
    public void downloadOfAnUnknownFileGivesFileNotFound()
    {
        assertFailure(Reason.FILE_NOT_FOUND, 404, client.downloadOriginalFile(identity, "unknown"));
    }

    @Test
    public void aWrongSecretKeyGivesBadStatus()
    {
        final String fileId = upload(null, "Hello").getId();
        // A token signed with the wrong key is answered with 401, which has no reason of its own
        // and maps to BAD_STATUS.
        assertFailure(Reason.BAD_STATUS, 401, client.getFile(new ClientIdentity(identity.getClientId(), "wrong"), fileId));
    }

    @Test
    public void aClosedPortGivesTransportError() throws IOException
    {
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the connection is refused.
        final int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        try (FileStoreClient unreachable = FileStoreClientFactory.createClient("http://localhost:" + port))
        {
            // A refused connection gives TRANSPORT_ERROR, a Failure with no HTTP status.
            assertEquals(Reason.TRANSPORT_ERROR, unreachable.registerClient("tests", "none").left().get().getReason());
        }
    }

    @Test
    public void createClientTrimsTrailingSlashesAndUsesTheConnectionDetail() throws IOException
    {
        // The endpoint's host does not exist: the call reaches the stand-in only through the proxy.
        final ConnectionDetail detail = ConnectionDetail.Builder.defaultBuilder().maxConnectionsPerRoute(1).proxyUrl(endpoint).build();
        try (FileStoreClient proxied = FileStoreClientFactory.createClient("http://filestore.invalid//", detail))
        {
            // Both trailing slashes are removed, not just one.
            assertEquals("http://filestore.invalid", ((HttpClientFileStoreClient) proxied).getEndpoint());
            // The request is sent to the proxy, and FileStoreServer routes on the request path
            // only, so the full URL is answered as usual. One connection per route is enough for
            // the call.
            assertTrue(proxied.getFile(identity, upload(null, "Hello").getId()).isRight());
        }
    }

    @Test
    public void closeShutsTheConnectionsDown() throws IOException
    {
        final FileStoreClient closed = FileStoreClientFactory.createClient(endpoint);
        closed.close();
        // After close, a call throws IllegalStateException instead of returning a Failure.
        assertThrows(IllegalStateException.class, () -> closed.registerClient("tests", "closed"));
    }

    /**
     * A null name uploads the file without one.
     */
    private static File upload(final String name, final String content)
    {
        return value(client.uploadFile(identity, new ByteArrayInputStream(content.getBytes(UTF_8)), name));
    }

    private static String read(final FileResult result) throws IOException
    {
        try (InputStream in = result.getInputStream())
        {
            return new String(ByteStreams.toByteArray(in), UTF_8);
        }
    }

    /**
     * fail throws an AssertionError, so getValue is reached only for a Right.
     */
    private static <T> T value(final Either<Failure, Success<T>> result)
    {
        if (result.isLeft())
        {
            fail(result.left().get().toString());
        }
        return result.right().get().getValue();
    }

    /**
     * Checks both the mapped reason and that the HTTP status was kept in the Failure.
     */
    private static void assertFailure(final Reason reason, final int status, final Either<Failure, ?> result)
    {
        assertEquals(reason, result.left().get().getReason());
        assertEquals(status, (int) result.left().get().getHttpStatusCode().get());
    }
}
