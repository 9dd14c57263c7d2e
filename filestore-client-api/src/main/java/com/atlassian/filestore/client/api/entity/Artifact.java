/*
 * An immutable pairing of an artifact type with its href. Both are rejected with a
 * NullPointerException when null, so neither getter ever returns null. toString prints both
 * fields.
 */
package com.atlassian.filestore.client.api.entity;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class Artifact {
    private final ArtifactType type;
    private final String href;

    public Artifact(ArtifactType type, String href) {
        this.type = Objects.requireNonNull(type);
        this.href = Objects.requireNonNull(href);
    }

    public ArtifactType getType() {
        return type;
    }

    public String getHref() {
        return href;
    }

    @Override
    public String toString() {
        // The class literal fixes the printed name to Artifact, even for a subclass.
        return MoreObjects.toStringHelper(Artifact.class)
                .add("type", type)
                .add("href", href)
                .toString();
    }
}
