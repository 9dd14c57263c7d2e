package com.atlassian.filestore.client.impl;

import com.atlassian.filestore.client.ConnectionDetail;
import com.atlassian.filestore.client.api.FileStoreClient;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * A factory for {@link FileStoreClient}.
 */
public class FileStoreClientFactory
{
    /**
     * Create a {@link FileStoreClient} instance with default connection detail to use a specific endpoint.
     *
     * @param endpoint the FileStore endpoint
     * @return an instance of {@link FileStoreClient}
     */
    public static FileStoreClient createClient(@Nonnull final String endpoint)
    {
        return createClient(endpoint, ConnectionDetail.Builder.defaultBuilder().build());
    }

    /**
     * Create a {@link FileStoreClient} instance with specific connection detail to use a specific endpoint.
     *
     * @param endpoint   the FileStore endpoint
     * @param connectionDetail the initial connection detail to set up the HTTP client
     * @return an instance of {@link FileStoreClient}
     */
    public static FileStoreClient createClient(@Nonnull final String endpoint, @Nonnull final ConnectionDetail connectionDetail)
    {
        // The endpoint and connection detail must both be non-null, or a NullPointerException is
        // thrown here. The client always stores the endpoint without a trailing slash.
        if (requireNonNull(endpoint).endsWith("/"))
        {
            return new HttpClientFileStoreClient(endpoint.replaceAll("/+$", ""), initializeHttpClient(requireNonNull(connectionDetail)));
        }
        else
        {
            return new HttpClientFileStoreClient(endpoint, initializeHttpClient(requireNonNull(connectionDetail)));
        }
    }

    private static CloseableHttpClient initializeHttpClient(final ConnectionDetail connectionConfig)
    {
        // Time-to-live is read as milliseconds. Pooled connections older than that are not reused.
        final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(connectionConfig.getConnectionTimeToLive(), MILLISECONDS);
        // The total limit and the per-route limit are set separately. When both apply, the smaller
        // one caps how many requests run at once to a single host.
        connManager.setMaxTotal(connectionConfig.getMaxConnections());
        connManager.setDefaultMaxPerRoute(connectionConfig.getMaxConnectionsPerRoute());

        RequestConfig.Builder defaultRequestConfigBuilder = RequestConfig.custom()
                .setConnectTimeout(connectionConfig.getConnectTimeout())
                .setSocketTimeout(connectionConfig.getSocketTimeout());
        if (!Strings.isNullOrEmpty(connectionConfig.getProxyUrl()))
        {
            defaultRequestConfigBuilder.setProxy(HttpHost.create(connectionConfig.getProxyUrl()));
        }
        // The built client owns this pool, so closing the client shuts the pool down.
        return HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(defaultRequestConfigBuilder.build())
                .build();
    }
}
