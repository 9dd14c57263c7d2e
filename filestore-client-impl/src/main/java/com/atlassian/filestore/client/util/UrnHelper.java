/*
 * Builds the URN and action pairs that are signed into tokens. The create action is granted on the
 * bare file URN, while read and delete are granted on one file's URN.
 */
package com.atlassian.filestore.client.util;

import com.atlassian.fugue.Pair;

import java.util.Collections;
import java.util.List;

import static com.atlassian.fugue.Pair.pair;
import static java.util.Objects.requireNonNull;

/**
 * The URNs of the file store, each with the actions that a token grants on it.
 */
public class UrnHelper
{
    private static final String FILE_URN = "urn:filestore:file";

    public static Pair<String, List<String>> toCreateFile()
    {
        return pair(FILE_URN, Collections.singletonList("create"));
    }

    public static Pair<String, List<String>> toReadFile(final String fileId)
    {
        // For the id abc this gives urn:filestore:file:abc with read. A null id throws before any
        // token is built.
        return pair(FILE_URN + ":" + requireNonNull(fileId), Collections.singletonList("read"));
    }

    public static Pair<String, List<String>> toDeleteFile(final String fileId)
    {
        return pair(FILE_URN + ":" + requireNonNull(fileId), Collections.singletonList("delete"));
    }
}
