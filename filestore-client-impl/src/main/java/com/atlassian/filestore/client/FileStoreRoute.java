package com.atlassian.filestore.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.util.Objects.requireNonNull;

/**
 * The routes of the file store, each a path relative to the endpoint.
 */
public enum FileStoreRoute
{
    POST_CLIENT_IDENTITY("/client"),
    POST_FILE_BINARY("/file/binary"),
    POST_FILE_BINARY_WITH_NAME("/file/binary?name={name}"),
    GET_FILE_METADATA("/file/{id}"),
    GET_FILE_BINARY("/file/{id}/binary"),
    GET_ARTIFACT_BINARY("/file/{id}/artifact/{artifact}/binary"),
    COPY_FILE("/file/copy");

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*\\}");

    private final String path;

    FileStoreRoute(final String path)
    {
        this.path = path;
    }

    /**
     * Builds the URL of this route. The placeholders of the path are filled in order with the
     * params, each URL-encoded as UTF-8.
     *
     * @param endpoint the FileStore endpoint, without a trailing slash
     * @param params   the values of the placeholders
     * @return the URL
     */
    public String getUrl(final String endpoint, final String... params)
    {
        final Matcher matcher = PLACEHOLDER.matcher(path);
        final StringBuffer url = new StringBuffer(requireNonNull(endpoint));
        for (final String param : params)
        {
            matcher.find();
            matcher.appendReplacement(url, Matcher.quoteReplacement(encode(requireNonNull(param))));
        }
        return matcher.appendTail(url).toString();
    }

    private static String encode(final String param)
    {
        try
        {
            return URLEncoder.encode(param, "UTF-8");
        }
        catch (UnsupportedEncodingException exc)
        {
            throw new IllegalStateException(exc);
        }
    }
}
