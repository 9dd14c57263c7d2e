package com.atlassian.filestore.client.api;

/**
 * The value of a file store call that succeeded. It is null for a call that returns nothing.
 */
public final class Success<T> {
    private final T value;

    public Success(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
