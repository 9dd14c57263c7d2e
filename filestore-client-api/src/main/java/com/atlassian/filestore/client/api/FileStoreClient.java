package com.atlassian.filestore.client.api;

import com.atlassian.filestore.client.api.entity.ArtifactType;
import com.atlassian.filestore.client.api.entity.ByteRange;
import com.atlassian.filestore.client.api.entity.ClientIdentity;
import com.atlassian.filestore.client.api.entity.File;
import com.atlassian.filestore.client.api.entity.FileResult;
import com.atlassian.fugue.Either;

import java.io.Closeable;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * A client of the file store. Every call returns either a {@link Failure} or a {@link Success}.
 */
public interface FileStoreClient extends Closeable {
    /**
     * Reads the metadata of the file with the given id.
     */
    Either<Failure, Success<File>> getFile(ClientIdentity identity, String fileId);

    /**
     * Uploads the stream as a new file, named when {@code name} is not null.
     */
    Either<Failure, Success<File>> uploadFile(ClientIdentity identity, InputStream file, @Nullable String name);

    /**
     * Downloads the whole original file.
     */
    Either<Failure, Success<FileResult>> downloadOriginalFile(ClientIdentity identity, String fileId);

    /**
     * Downloads the given byte range of the original file, or the whole file when the range is null.
     */
    Either<Failure, Success<FileResult>> downloadOriginalFile(ClientIdentity identity, String fileId, ByteRange range);

    /**
     * Downloads the whole artifact of the given type.
     */
    Either<Failure, Success<FileResult>> downloadArtifact(ClientIdentity identity, String fileId, ArtifactType artifactType);

    /**
     * Downloads the given byte range of the artifact, or the whole artifact when the range is null.
     */
    Either<Failure, Success<FileResult>> downloadArtifact(ClientIdentity identity, String fileId, ArtifactType artifactType, ByteRange range);

    /**
     * Deletes the file with the given id.
     */
    Either<Failure, Success<Void>> deleteFile(ClientIdentity identity, String fileId);

    /**
     * Copies the file with the given id into a new file.
     */
    Either<Failure, Success<File>> copyFile(ClientIdentity identity, String fileId);

    /**
     * Registers a new client identity under the given name and description.
     */
    Either<Failure, Success<ClientIdentity>> registerClient(String name, String description);
}
