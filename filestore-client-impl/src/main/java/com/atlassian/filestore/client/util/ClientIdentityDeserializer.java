/*
 * Turns the JSON answer of client registration into a ClientIdentity by reading the whole value as
 * a tree and taking four text fields from it.
 */
package com.atlassian.filestore.client.util;

import com.atlassian.filestore.client.api.entity.ClientDetail;
import com.atlassian.filestore.client.api.entity.ClientIdentity;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads a register answer, {"clientId": ..., "secretKey": ..., "name": ..., "description": ...},
 * into a {@link ClientIdentity}.
 */
public class ClientIdentityDeserializer extends JsonDeserializer<ClientIdentity>
{
    @Override
    public ClientIdentity deserialize(final JsonParser parser, final DeserializationContext context) throws IOException
    {
        final JsonNode node = parser.readValueAsTree();
        // path gives a missing node for an absent key, and getTextValue is null for any non-text
        // node. An absent or non-text name or description therefore makes ClientDetail throw
        // NullPointerException.
        return new ClientIdentity(node.path("clientId").getTextValue(), node.path("secretKey").getTextValue(),
                new ClientDetail(node.path("name").getTextValue(), node.path("description").getTextValue()));
    }
}
