/*
 * Implements the FileStore client on top of one shared Apache CloseableHttpClient. Each operation
 * builds a URL from the endpoint and a FileStoreRoute, executes it and turns the outcome into an
 * Either holding a Failure or a Success instead of throwing. All operations except registerClient
 * first pass through signedRequest, which adds a per-request JWT scoped to the access URNs that
 * operation needs. Most responses go through a ResponseHandler and translateResponse, which check
 * the status and parse the JSON body with the shared mapper before the connection is released.
 * Downloads instead keep the response open and hand its entity stream to the caller, and close
 * releases the HTTP client.
 */
package com.atlassian.filestore.client.impl;

import com.atlassian.filestore.client.api.Failure;
import com.atlassian.filestore.client.api.Failure.Reason;
import com.atlassian.filestore.client.api.FileStoreClient;
import com.atlassian.filestore.client.api.Success;
import com.atlassian.filestore.client.api.entity.ArtifactType;
import com.atlassian.filestore.client.api.entity.ByteRange;
import com.atlassian.filestore.client.api.entity.ClientDetail;
import com.atlassian.filestore.client.api.entity.ClientIdentity;
import com.atlassian.filestore.client.api.entity.File;
import com.atlassian.filestore.client.api.entity.FileResult;
import com.atlassian.filestore.client.util.ClientIdentityDeserializer;
import com.atlassian.filestore.client.util.FileDeserializer;
import com.atlassian.filestore.client.util.UrnHelper;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.atlassian.filestore.client.FileStoreRoute.COPY_FILE;
import static com.atlassian.filestore.client.FileStoreRoute.GET_ARTIFACT_BINARY;
import static com.atlassian.filestore.client.FileStoreRoute.GET_FILE_BINARY;
import static com.atlassian.filestore.client.FileStoreRoute.GET_FILE_METADATA;
import static com.atlassian.filestore.client.FileStoreRoute.POST_CLIENT_IDENTITY;
import static com.atlassian.filestore.client.FileStoreRoute.POST_FILE_BINARY;
import static com.atlassian.filestore.client.FileStoreRoute.POST_FILE_BINARY_WITH_NAME;
import static com.atlassian.filestore.client.util.AuthenticationUtil.generateJWT;
import static com.atlassian.fugue.Either.left;
import static com.atlassian.fugue.Either.right;
import static java.util.Objects.requireNonNull;

/**
 * The FileStore client.
 */
public class HttpClientFileStoreClient implements FileStoreClient
{
    private static final Logger log = LoggerFactory.getLogger(HttpClientFileStoreClient.class);

    /**
     * Shared by every call and released only by close(); its pool size, timeouts and proxy come
     * from whoever built it.
     */
    private final CloseableHttpClient client;
    /**
     * Base URL handed to the FileStoreRoute getUrl methods; the factory strips trailing slashes
     * before passing it in.
     */
    private final String endpoint;
    /**
     * Used both to write request bodies (copyFile, registerClient) and to read File and
     * ClientIdentity responses, so it must carry the custom deserializers.
     */
    private final ObjectMapper mapper;

    /**
     * Package-private, so code outside this package obtains instances through the factory, which
     * also builds the configured HTTP client.
     */
    HttpClientFileStoreClient(final String endpoint, final CloseableHttpClient httpClient)
    {
        this.endpoint = requireNonNull(endpoint);
        this.client = requireNonNull(httpClient);
        this.mapper = initializeJsonMapper();
    }

    /**
     * File and ClientIdentity are read through FileDeserializer and ClientIdentityDeserializer
     * rather than Jackson's default bean mapping; other types still use default mapping.
     */
    private static ObjectMapper initializeJsonMapper()
    {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new SimpleModule("FileStore-client-core", Version.unknownVersion())
                        .addDeserializer(File.class, new FileDeserializer())
                        .addDeserializer(ClientIdentity.class, new ClientIdentityDeserializer())
        );
        return mapper;
    }

    @Override
    public Either<Failure, Success<File>> getFile(final ClientIdentity identity, final String fileId)
    {
        requireNonNull(identity);
        requireNonNull(fileId);

        log.debug("Retrieving metadata for file with id {}", fileId);
        try
        {
            // Signed with a read-file URN for fileId. The body is parsed inside the handler
            // because HttpClient consumes and releases the response once handleResponse returns.
            // Only 200 counts as success, and 404 maps to FILE_NOT_FOUND.
            return client.execute(signedRequest(new HttpGet(GET_FILE_METADATA.getUrl(endpoint, fileId)), identity, UrnHelper.toReadFile(fileId)), new ResponseHandler<Either<Failure, Success<File>>>()
            {
                @Override
                public Either<Failure, Success<File>> handleResponse(final HttpResponse response) throws IOException
                {
                    return translateResponse(response, HttpStatus.SC_OK, new ResultMapper<File>()
                    {
                        @Override
                        public File apply(final HttpResponse response) throws IOException
                        {
                            return mapper.readValue(response.getEntity().getContent(), File.class);
                        }
                    });
                }
            });
        }
        catch (IOException exc)
        {
            // IOExceptions thrown inside the handler, including JSON parse errors from readValue,
            // propagate through execute and also end up here as TRANSPORT_ERROR.
            return left(Failure.builder(Reason.TRANSPORT_ERROR).cause(exc).build());
        }
    }

    @Override
    public Either<Failure, Success<File>> uploadFile(final ClientIdentity identity, final InputStream file, @Nullable final String name)
    {
        requireNonNull(identity);
        requireNonNull(file);

        log.debug("Uploading file with name {}", name);

        // A null name selects the unnamed upload route; otherwise the name becomes part of the URL
        // built by the named route.
        final HttpPost uploader = new HttpPost(name == null
                ? POST_FILE_BINARY.getUrl(endpoint)
                : POST_FILE_BINARY_WITH_NAME.getUrl(endpoint, name)
        );
        // No length is given, so the entity length is unknown (-1) and HttpClient streams it
        // chunked; the stream is read once while the request is sent.
        uploader.setEntity(new InputStreamEntity(file, ContentType.APPLICATION_OCTET_STREAM));

        // The token grants only the create-file URN; createFile expects 201 and parses the new
        // File.
        return createFile(signedRequest(uploader, identity, UrnHelper.toCreateFile()));
    }

    @Override
    public Either<Failure, Success<FileResult>> downloadOriginalFile(final ClientIdentity identity, final String fileId)
    {
        // A null range makes downloadFile send a plain GET for the whole file.
        return downloadOriginalFile(requireNonNull(identity), requireNonNull(fileId), null);
    }

    @Override
    public Either<Failure, Success<FileResult>> downloadOriginalFile(final ClientIdentity identity, final String fileId, final ByteRange range)
    {
        requireNonNull(identity);
        requireNonNull(fileId);

        log.debug("Downloading original file with id {}", fileId);

        return downloadFile(identity, GET_FILE_BINARY.getUrl(endpoint, fileId), fileId, range);
    }

    @Override
    public Either<Failure, Success<FileResult>> downloadArtifact(final ClientIdentity identity, final String fileId, final ArtifactType artifactType)
    {
        return downloadArtifact(requireNonNull(identity), requireNonNull(fileId), requireNonNull(artifactType), null);
    }

    @Override
    public Either<Failure, Success<FileResult>> downloadArtifact(final ClientIdentity identity, final String fileId, final ArtifactType artifactType, final ByteRange range)
    {
        requireNonNull(identity);
        requireNonNull(fileId);
        requireNonNull(artifactType);

        log.debug("Downloading an artifact of type {}, file Id: {}", artifactType, fileId);

        // The artifact URL is built from artifactType.getFileName(), but downloadFile still scopes
        // the token to reading the parent fileId.
        return downloadFile(identity, GET_ARTIFACT_BINARY.getUrl(endpoint, fileId, artifactType.getFileName()), fileId, range);
    }

    @Override
    public Either<Failure, Success<Void>> deleteFile(final ClientIdentity identity, final String fileId)
    {
        requireNonNull(identity);
        requireNonNull(fileId);

        log.debug("Deleting file with id {}", fileId);

        // Targets the same URL as the metadata GET; only the HTTP method and the delete URN in the
        // token differ.
        final HttpDelete method = new HttpDelete(GET_FILE_METADATA.getUrl(endpoint, fileId));
        try
        {
            return client.execute(signedRequest(method, identity, UrnHelper.toDeleteFile(fileId)), new ResponseHandler<Either<Failure, Success<Void>>>()
            {
                @Override
                public Either<Failure, Success<Void>> handleResponse(final HttpResponse response) throws IOException
                {
                    return translateResponse(response, HttpStatus.SC_OK, new ResultMapper<Void>()
                    {
                        @Override
                        public Void apply(final HttpResponse response) throws IOException
                        {
                            // Any body on a 200 is ignored, so the Success carries null.
                            return null;
                        }
                    });
                }
            });
        }
        catch (IOException exc)
        {
            return left(Failure.builder(Reason.TRANSPORT_ERROR).cause(exc).build());
        }
    }

    @Override
    public Either<Failure, Success<File>> copyFile(final ClientIdentity identity, final String fileId)
    {
        requireNonNull(identity);
        requireNonNull(fileId);

        log.debug("Creating a copy of file with Id {}", fileId);

        final HttpPost method = new HttpPost(COPY_FILE.getUrl(endpoint));
        try
        {
            // Sends the JSON body {"id": fileId}, using StringEntity's default charset, whereas
            // registerClient passes UTF-8 explicitly.
            final StringEntity content = new StringEntity(mapper.writeValueAsString(ImmutableMap.of("id", fileId)));
            content.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            method.setEntity(content);
        }
        catch (IOException exc)
        {
            // Returned before any request is sent.
            return left(Failure.builder(Reason.SERIALIZATION_ERROR).cause(exc).build());
        }

        // The token carries two URNs, read on the source file and create for the copy; success
        // requires 201 with the new File's JSON.
        return createFile(signedRequest(method, identity, UrnHelper.toReadFile(fileId), UrnHelper.toCreateFile()));
    }

    @Override
    public Either<Failure, Success<ClientIdentity>> registerClient(final String name, final String description)
    {
        requireNonNull(name);
        requireNonNull(description);

        log.debug("Registering a new client of FileStore with name: {}", name);

        // No identity is taken, so this request carries neither X-Client-Id nor a bearer token.
        final HttpPost method = new HttpPost(POST_CLIENT_IDENTITY.getUrl(endpoint));
        try
        {
            final StringEntity content = new StringEntity(mapper.writeValueAsString(new ClientDetail(name, description)), "UTF-8");
            content.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            method.setEntity(content);
        }
        catch (IOException exc)
        {
            return left(Failure.builder(Reason.SERIALIZATION_ERROR).cause(exc).build());
        }

        try
        {
            return client.execute(method, new ResponseHandler<Either<Failure, Success<ClientIdentity>>>()
            {
                @Override
                public Either<Failure, Success<ClientIdentity>> handleResponse(final HttpResponse response)
                        throws IOException
                {
                    // Only 201 succeeds, and the parsed ClientIdentity is what callers then pass
                    // to every other operation.
                    return translateResponse(response, HttpStatus.SC_CREATED, new ResultMapper<ClientIdentity>()
                    {
                        @Override
                        public ClientIdentity apply(final HttpResponse response) throws IOException
                        {
                            return mapper.readValue(response.getEntity().getContent(), ClientIdentity.class);
                        }
                    });
                }
            });
        }
        catch (IOException exc)
        {
            return left(Failure.builder(Reason.TRANSPORT_ERROR).cause(exc).build());
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closing a client built by HttpClients.custom also shuts down its connection manager, so
        // later calls on this instance fail.
        if (null != client)
        {
            client.close();
        }
    }

    @VisibleForTesting
    String getEndpoint()
    {
        return endpoint;
    }

    /**
     * Reading the body also consumes the entity, which releases the connection on error paths. An
     * IOException yields null, so the Failure then has no message.
     */
    private String readResponseBodyQuietly(final HttpResponse response)
    {
        try
        {
            return EntityUtils.toString(requireNonNull(response).getEntity());
        }
        catch (IOException e)
        {
            return null;
        }
    }


    /**
     * Inside this method, mapper is the ResultMapper parameter, not the ObjectMapper field. 404 is
     * checked first and any other status differing from expected becomes BAD_STATUS: with expected
     * 201, a 200 reply gives BAD_STATUS carrying code 200. The mapper runs only on the exact
     * expected status.
     */
    private <T> Either<Failure, Success<T>> translateResponse(final HttpResponse response,
                                                             final int expected,
                                                             final ResultMapper<T> mapper)
            throws IOException
    {
        requireNonNull(response);
        requireNonNull(mapper);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
        {
            return left(Failure.builder(Reason.FILE_NOT_FOUND).httpStatusCode(HttpStatus.SC_NOT_FOUND).message(readResponseBodyQuietly(response)).build());
        }
        else if (response.getStatusLine().getStatusCode() != expected)
        {
            return left(Failure.builder(Reason.BAD_STATUS)
                    .httpStatusCode(response.getStatusLine().getStatusCode())
                    .message(readResponseBodyQuietly(response))
                    .build());
        }

        return right(new Success<>(mapper.apply(response)));
    }

    /**
     * Shared by uploadFile and copyFile; the request must already be signed. A 201 reply is parsed
     * as the created File.
     */
    private Either<Failure, Success<File>> createFile(final HttpRequestBase method)
    {
        requireNonNull(method);

        try
        {
            return client.execute(method, new ResponseHandler<Either<Failure, Success<File>>>()
            {
                @Override
                public Either<Failure, Success<File>> handleResponse(final HttpResponse httpResponse) throws IOException
                {
                    return translateResponse(httpResponse, HttpStatus.SC_CREATED, new ResultMapper<File>()
                    {
                        @Override
                        public File apply(final HttpResponse response) throws IOException
                        {
                            return mapper.readValue(response.getEntity().getContent(), File.class);
                        }
                    });
                }
            });
        }
        catch (IOException exc)
        {
            return left(Failure.builder(Reason.TRANSPORT_ERROR).cause(exc).build());
        }
    }

    /**
     * Calls execute without a handler, so the response stays open and its entity stream is
     * returned to the caller. The pooled connection stays leased until that stream is fully read
     * or closed.
     */
    private Either<Failure, Success<FileResult>> downloadFile(final ClientIdentity identity, final String url, final String fileId, final ByteRange range)
    {
        requireNonNull(identity);
        requireNonNull(url);

        // The token is always scoped to reading fileId, whichever URL is fetched.
        final HttpRequestBase downloader = signedRequest(new HttpGet(url), identity, UrnHelper.toReadFile(fileId));
        final CloseableHttpResponse resp;
        try
        {
            // rangeRequest adds a header to the same signed request object rather than copying it.
            resp = client.execute(range == null ? downloader : rangeRequest(downloader, range));
        }
        catch (IOException e)
        {
            return left(Failure.builder(Reason.TRANSPORT_ERROR).cause(e).build());
        }

        // Both 200 and 206 count as success, so a ranged request answered with the whole file
        // (200) is still returned, with no Content-Range.
        if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK && resp.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT)
        {
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
            {
                // Unlike translateResponse, non-success bodies are read directly from the open
                // response, which consumes the entity and frees the connection.
                return left(Failure.builder(Reason.FILE_NOT_FOUND).httpStatusCode(HttpStatus.SC_NOT_FOUND).message(readResponseBodyQuietly(resp)).build());
            }
            else
            {
                return left(Failure.builder(Reason.BAD_STATUS)
                        .httpStatusCode(resp.getStatusLine().getStatusCode())
                        .message(readResponseBodyQuietly(resp))
                        .build());
            }
        }

        final HttpEntity entity = resp.getEntity();
        // The anonymous FileResult reads from the live entity and response, so its values are only
        // valid while the response remains open.
        return right(new Success<>(new FileResult()
        {
            @Override
            public long getContentLength()
            {
                return entity.getContentLength();
            }

            @Override
            public InputStream getInputStream()
                    throws IOException
            {
                return entity.getContent();
            }

            @Override
            public Option<String> getContentRange()
            {
                // Usually present only on 206 replies; absent otherwise, giving none.
                final Header header = resp.getFirstHeader(HttpHeaders.CONTENT_RANGE);
                return header == null ? Option.<String>none() : Option.some(header.getValue());
            }
        }));
    }

    @SafeVarargs
    private final HttpRequestBase signedRequest(final HttpRequestBase request, final ClientIdentity identity, final Pair<String, List<String>>... accessUrns)
    {
        requireNonNull(request);
        requireNonNull(identity);
        request.addHeader("X-Client-Id", identity.getClientId());
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + generateJWT(identity.getClientId(), identity.getSecretKey(), accessUrns));
        return request;
    }

    private HttpRequestBase rangeRequest(final HttpRequestBase request, final ByteRange range)
    {
        requireNonNull(request);
        requireNonNull(range);
        // If getSpecifier returned 0-99, the header sent would be Range: bytes=0-99.
        request.addHeader(HttpHeaders.RANGE, "bytes=" + range.getSpecifier());
        return request;
    }

    /**
     * Unlike a plain function, apply may throw IOException, which passes through translateResponse
     * and execute to become TRANSPORT_ERROR. It is called only after the status check, while the
     * entity is still open inside the handler.
     */
    private interface ResultMapper<T>
    {
        T apply(HttpResponse response) throws IOException;
    }
}
