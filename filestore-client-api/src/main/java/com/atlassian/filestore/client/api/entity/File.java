package com.atlassian.filestore.client.api.entity;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Metadata of a stored file. The id is required, while the name is null for a file uploaded
 * without one. The artifacts cannot be modified.
 */
public final class File {
    private final String id;
    private final String name;
    private final List<Artifact> artifacts;

    public File(@Nonnull String id, @Nullable String name, @Nonnull List<Artifact> artifacts) {
        this.id = Objects.requireNonNull(id);
        this.name = name;
        this.artifacts = Collections.unmodifiableList(new ArrayList<>(artifacts));
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null when the file was uploaded without a name.
     */
    public String getName() {
        return name;
    }

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(File.class)
                .add("id", id)
                .add("name", name)
                .add("artifacts", artifacts)
                .toString();
    }
}
