/*
 * Holds immutable connection settings, which can be created only through the nested Builder.
 * defaultBuilder starts from fixed defaults, each setter overwrites one value and returns the same
 * builder for chaining, and build copies the current values into a new ConnectionDetail. A builder
 * can be built again after more changes without affecting the objects it built before. No setter
 * checks its argument, so zero, negative or null values reach the getters unchanged.
 */
package com.atlassian.filestore.client;

/**
 * The settings of the HTTP client's connections. Times are in milliseconds. A null or empty proxy
 * URL means no proxy.
 */
public final class ConnectionDetail
{
    private final long connectionTimeToLive;
    private final int maxConnections;
    private final int maxConnectionsPerRoute;
    private final int connectTimeout;
    private final int socketTimeout;
    private final String proxyUrl;

    /**
     * Copies every value out of the builder, which keeps a built object fixed when the builder is
     * changed later.
     */
    private ConnectionDetail(final Builder builder)
    {
        this.connectionTimeToLive = builder.connectionTimeToLive;
        this.maxConnections = builder.maxConnections;
        this.maxConnectionsPerRoute = builder.maxConnectionsPerRoute;
        this.connectTimeout = builder.connectTimeout;
        this.socketTimeout = builder.socketTimeout;
        this.proxyUrl = builder.proxyUrl;
    }

    public long getConnectionTimeToLive()
    {
        return connectionTimeToLive;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public int getMaxConnectionsPerRoute()
    {
        return maxConnectionsPerRoute;
    }

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public int getSocketTimeout()
    {
        return socketTimeout;
    }

    public String getProxyUrl()
    {
        return proxyUrl;
    }

    public static class Builder
    {
        private long connectionTimeToLive = 60000;
        private int maxConnections = 20;
        private int maxConnectionsPerRoute = 20;
        private int connectTimeout = 10000;
        private int socketTimeout = 30000;
        private String proxyUrl;

        /**
         * Private, so defaultBuilder is the only way to get a builder, and every builder starts
         * from the same defaults.
         */
        private Builder()
        {
        }

        /**
         * Creates a builder holding the default settings: time to live 60 s, 20 connections in all
         * and per route, connect timeout 10 s, socket timeout 30 s and no proxy.
         *
         * @return new builder
         */
        public static Builder defaultBuilder()
        {
            return new Builder();
        }

        public Builder connectionTimeToLive(final long connectionTimeToLive)
        {
            this.connectionTimeToLive = connectionTimeToLive;
            return this;
        }

        public Builder maxConnections(final int maxConnections)
        {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder maxConnectionsPerRoute(final int maxConnectionsPerRoute)
        {
            this.maxConnectionsPerRoute = maxConnectionsPerRoute;
            return this;
        }

        public Builder connectTimeout(final int connectTimeout)
        {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder socketTimeout(final int socketTimeout)
        {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder proxyUrl(final String proxyUrl)
        {
            this.proxyUrl = proxyUrl;
            return this;
        }

        /**
         * Each call returns a new object holding the values set so far.
         */
        public ConnectionDetail build()
        {
            return new ConnectionDetail(this);
        }
    }
}
