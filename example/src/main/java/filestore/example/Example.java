/*
 * Runs the file store client end to end as a command-line program. It registers one identity, then
 * for each file path after the endpoint argument uploads the file and feeds the returned id to the
 * metadata, download, artifact, copy and delete calls. The client and the identity are shared by
 * every call. print and printContent turn each Either result into one output line, so a failing
 * call is reported and the run goes on, except for registration, whose failure ends the run.
 */
package filestore.example;

import com.atlassian.filestore.client.api.Failure;
import com.atlassian.filestore.client.api.FileStoreClient;
import com.atlassian.filestore.client.api.Success;
import com.atlassian.filestore.client.api.entity.Artifact;
import com.atlassian.filestore.client.api.entity.ArtifactType;
import com.atlassian.filestore.client.api.entity.ByteRanges;
import com.atlassian.filestore.client.api.entity.ClientIdentity;
import com.atlassian.filestore.client.api.entity.File;
import com.atlassian.filestore.client.api.entity.FileResult;
import com.atlassian.filestore.client.impl.FileStoreClientFactory;
import com.atlassian.fugue.Either;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Registers a client, then uploads each file named on the command line and runs every call of the
 * client on it, printing each result.
 */
public class Example
{
    public static void main(final String[] args) throws IOException
    {
        // The first argument is always the endpoint, so file paths start at index 1 and a file can
        // only be given after an endpoint.
        final String endpoint = args.length > 0 ? args[0] : "http://localhost:8080";
        // The client is closed when the loop ends or when an IOException from reading a file
        // escapes, which releases its connections.
        try (FileStoreClient client = FileStoreClientFactory.createClient(endpoint))
        {
            final Either<Failure, Success<ClientIdentity>> registered = client.registerClient("example", "The example of the README");
            // Every later call needs the identity, so a failed registration prints the Failure and
            // ends the run.
            if (registered.isLeft())
            {
                print("register", registered);
                return;
            }
            final ClientIdentity identity = registered.right().get().getValue();
            System.out.println("register: client id " + identity.getClientId());
            for (int i = 1; i < args.length; i++)
            {
                final Path path = Paths.get(args[i]);
                final Either<Failure, Success<File>> uploaded;
                try (InputStream content = Files.newInputStream(path))
                {
                    uploaded = client.uploadFile(identity, content, path.getFileName().toString());
                }
                // print returns false for a Failure, which skips the rest of the calls for this
                // file and moves on to the next path.
                if (!print("upload " + path, uploaded))
                {
                    continue;
                }
                final String fileId = uploaded.right().get().getValue().getId();
                final Either<Failure, Success<File>> metadata = client.getFile(identity, fileId);
                print("metadata", metadata);
                printContent("original", client.downloadOriginalFile(identity, fileId));
                printContent("last 16 bytes", client.downloadOriginalFile(identity, fileId, ByteRanges.lastBytes(16)));
                // Artifacts are listed only in the metadata answer, so they are walked only when
                // that call succeeded, and only the DOCUMENT_TXT artifact is downloaded.
                if (metadata.isRight())
                {
                    for (final Artifact artifact : metadata.right().get().getValue().getArtifacts())
                    {
                        if (artifact.getType() == ArtifactType.DOCUMENT_TXT)
                        {
                            printContent("artifact " + artifact.getType(), client.downloadArtifact(identity, fileId, artifact.getType()));
                        }
                    }
                }
                // The copy is deleted, not the original, and its metadata is then read again to
                // print what the store answers for a removed id.
                final Either<Failure, Success<File>> copied = client.copyFile(identity, fileId);
                if (print("copy", copied))
                {
                    final String copyId = copied.right().get().getValue().getId();
                    print("delete copy", client.deleteFile(identity, copyId));
                    print("metadata of the deleted copy", client.getFile(identity, copyId));
                }
            }
        }
    }

    private static boolean print(final String call, final Either<Failure, ? extends Success<?>> result)
    {
        // A Failure prints as itself. A Success holding null, as deleteFile's Success<Void> does,
        // prints as done.
        System.out.println(call + ": " + (result.isLeft() ? result.left().get() : result.right().get().getValue() == null ? "done" : result.right().get().getValue()));
        return result.isRight();
    }

    private static void printContent(final String call, final Either<Failure, Success<FileResult>> result) throws IOException
    {
        if (result.isLeft())
        {
            print(call, result);
            return;
        }
        final FileResult content = result.right().get().getValue();
        try (InputStream in = content.getInputStream())
        {
            // The whole stream is read into memory only to count its bytes. Content-Range is shown
            // only when the answer carries one, as the ranged download does.
            System.out.println(call + ": " + ByteStreams.toByteArray(in).length + " bytes"
                    + (content.getContentRange().isDefined() ? ", Content-Range " + content.getContentRange().get() : ""));
        }
    }
}
