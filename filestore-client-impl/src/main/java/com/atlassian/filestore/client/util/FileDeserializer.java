/*
 * Turns a file answer into a File. Each key of the artifacts object becomes an Artifact of the
 * type named by that key, carrying that entry's href, and then the id and name are read.
 */
package com.atlassian.filestore.client.util;

import com.atlassian.filestore.client.api.entity.Artifact;
import com.atlassian.filestore.client.api.entity.ArtifactType;
import com.atlassian.filestore.client.api.entity.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads a file answer, {"id": ..., "name": ..., "artifacts": {file name: {"href": ...}}}, into a
 * {@link File}.
 */
public class FileDeserializer extends JsonDeserializer<File>
{
    @Override
    public File deserialize(final JsonParser parser, final DeserializationContext context) throws IOException
    {
        final JsonNode node = parser.readValueAsTree();
        final List<Artifact> artifacts = new ArrayList<>();
        // With no artifacts object, the missing node yields no fields, so the list stays empty.
        final Iterator<Map.Entry<String, JsonNode>> fields = node.path("artifacts").getFields();
        while (fields.hasNext())
        {
            final Map.Entry<String, JsonNode> field = fields.next();
            // fromFileName rejects a key that names no ArtifactType, matching case-sensitively,
            // with an IllegalArgumentException. That exception fails the whole answer, not just
            // that artifact.
            artifacts.add(new Artifact(ArtifactType.fromFileName(field.getKey()), field.getValue().path("href").getTextValue()));
        }
        // An absent name gives null, which File allows. An absent id also gives null, which File
        // rejects.
        return new File(node.path("id").getTextValue(), node.path("name").getTextValue(), artifacts);
    }
}
