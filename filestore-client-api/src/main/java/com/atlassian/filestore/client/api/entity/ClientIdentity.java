/*
 * Immutable client credentials made of a required client id and secret key, plus an optional
 * detail.
 */
package com.atlassian.filestore.client.api.entity;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ClientIdentity {

    private final String clientId;
    private final String secretKey;
    private final ClientDetail detail;

    public ClientIdentity(@Nonnull String clientId, @Nonnull String secretKey) {
        // Delegates with a null detail, so getDetail can return null.
        this(clientId, secretKey, null);
    }

    public ClientIdentity(@Nonnull String clientId, @Nonnull String secretKey, @Nullable ClientDetail detail) {
        // A null id or key throws a NullPointerException here at runtime, whatever the annotations
        // say. The detail is stored without any check.
        this.clientId = Objects.requireNonNull(clientId);
        this.secretKey = Objects.requireNonNull(secretKey);
        this.detail = detail;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public ClientDetail getDetail() {
        return detail;
    }

}
