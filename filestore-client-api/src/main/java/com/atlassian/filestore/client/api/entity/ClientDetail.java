/*
 * Holds a client's name and description. The constructor throws NullPointerException when either
 * is null, so both getters never return null.
 */
package com.atlassian.filestore.client.api.entity;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Name and description of a client. Both are required.
 */
public final class ClientDetail {

    private final String name;
    private final String description;

    public ClientDetail(@Nonnull String name, @Nonnull String description) {
        this.name = Objects.requireNonNull(name);
        this.description = Objects.requireNonNull(description);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
