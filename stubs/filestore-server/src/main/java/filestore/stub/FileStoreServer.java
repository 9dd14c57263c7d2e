/*
 * A stand-in for the file store service, for the tests and the example. It keeps clients and files
 * in memory and answers the routes of shared/protocol.md. It renders nothing: the only artifact it
 * has is document.txt, the file's own text, for a file whose name ends in .txt.
 */
package filestore.stub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The file store stand-in: one handler for every route.
 */
public final class FileStoreServer implements HttpHandler
{
    private static final String FILE_URN = "urn:filestore:file";
    private static final String TEXT_ARTIFACT = "document.txt";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, String> secretKeys = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    /**
     * Starts the stand-in on the port given as the first argument, 8080 when none is given, and
     * runs until stopped.
     */
    public static void main(final String[] args) throws IOException
    {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("File store stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the stand-in on localhost.
     *
     * @param port the port, 0 for any free one
     * @return the running server
     */
    public static HttpServer start(final int port) throws IOException
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new FileStoreServer());
        server.start();
        return server;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException
    {
        try
        {
            answer(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath().split("/"));
        }
        catch (Refusal refusal)
        {
            send(exchange, refusal.status, refusal.getMessage().getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    private void answer(final HttpExchange exchange, final String method, final String[] path) throws IOException, Refusal
    {
        if (path.length == 2 && path[1].equals("client") && method.equals("POST"))
        {
            final JsonNode detail = readJson(exchange);
            final Map<String, String> identity = new LinkedHashMap<>();
            identity.put("clientId", UUID.randomUUID().toString());
            identity.put("secretKey", UUID.randomUUID().toString());
            identity.put("name", text(detail, "name"));
            identity.put("description", text(detail, "description"));
            secretKeys.put(identity.get("clientId"), identity.get("secretKey"));
            send(exchange, 201, json.writeValueAsBytes(identity));
            return;
        }
        if (path.length < 3 || !path[1].equals("file"))
        {
            throw new Refusal(404, "No such route");
        }
        final Map<String, Object> access = verify(exchange);
        final String id = decode(path[2]);
        if (path.length == 3 && path[2].equals("binary") && method.equals("POST"))
        {
            grant(access, FILE_URN, "create");
            store(exchange, new StoredFile(nameOf(exchange.getRequestURI().getRawQuery()), readAll(exchange.getRequestBody())));
        }
        else if (path.length == 3 && path[2].equals("copy") && method.equals("POST"))
        {
            final String sourceId = text(readJson(exchange), "id");
            grant(access, FILE_URN + ":" + sourceId, "read");
            grant(access, FILE_URN, "create");
            final StoredFile source = find(sourceId);
            store(exchange, new StoredFile(source.name, source.bytes));
        }
        else if (path.length == 3 && method.equals("GET"))
        {
            grant(access, FILE_URN + ":" + id, "read");
            send(exchange, 200, describe(find(id)));
        }
        else if (path.length == 3 && method.equals("DELETE"))
        {
            grant(access, FILE_URN + ":" + id, "delete");
            files.remove(find(id).id);
            send(exchange, 200, new byte[0]);
        }
        else if (path.length == 4 && path[3].equals("binary") && method.equals("GET"))
        {
            grant(access, FILE_URN + ":" + id, "read");
            sendRange(exchange, find(id).bytes);
        }
        else if (path.length == 6 && path[3].equals("artifact") && path[5].equals("binary") && method.equals("GET"))
        {
            grant(access, FILE_URN + ":" + id, "read");
            final StoredFile file = find(id);
            if (!file.hasText() || !decode(path[4]).equals(TEXT_ARTIFACT))
            {
                throw new Refusal(404, "No artifact " + decode(path[4]) + " of file " + file.id);
            }
            sendRange(exchange, file.bytes);
        }
        else
        {
            throw new Refusal(404, "No such route");
        }
    }

    /**
     * Checks the request's client id and token, and returns the token's access claim.
     */
    private Map<String, Object> verify(final HttpExchange exchange) throws Refusal
    {
        final String clientId = exchange.getRequestHeaders().getFirst("X-Client-Id");
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String secretKey = clientId == null ? null : secretKeys.get(clientId);
        if (secretKey == null || authorization == null || !authorization.startsWith("Bearer "))
        {
            throw new Refusal(401, "Unknown client or no token");
        }
        try
        {
            final Map<String, Object> access = JWT.require(Algorithm.HMAC256(secretKey)).withIssuer(clientId).build()
                    .verify(authorization.substring("Bearer ".length())).getClaim("access").asMap();
            return access == null ? Collections.<String, Object>emptyMap() : access;
        }
        catch (JWTVerificationException exc)
        {
            throw new Refusal(401, "Token refused: " + exc.getMessage());
        }
    }

    private static void grant(final Map<String, Object> access, final String urn, final String action) throws Refusal
    {
        final Object actions = access.get(urn);
        if (!(actions instanceof List && ((List<?>) actions).contains(action)))
        {
            throw new Refusal(403, "No " + action + " grant on " + urn);
        }
    }

    private StoredFile find(final String id) throws Refusal
    {
        final StoredFile file = files.get(id);
        if (file == null)
        {
            throw new Refusal(404, "No file " + id);
        }
        return file;
    }

    private void store(final HttpExchange exchange, final StoredFile file) throws IOException
    {
        files.put(file.id, file);
        send(exchange, 201, describe(file));
    }

    private byte[] describe(final StoredFile file) throws IOException
    {
        final Map<String, Object> artifacts = new LinkedHashMap<>();
        if (file.hasText())
        {
            artifacts.put(TEXT_ARTIFACT, Collections.singletonMap("href", "/file/" + file.id + "/artifact/" + TEXT_ARTIFACT + "/binary"));
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", file.id);
        answer.put("name", file.name);
        answer.put("artifacts", artifacts);
        return json.writeValueAsBytes(answer);
    }

    /**
     * Sends the bytes whole, or the part that the Range header asks for.
     */
    private static void sendRange(final HttpExchange exchange, final byte[] bytes) throws IOException, Refusal
    {
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final Matcher matcher = RANGE.matcher(range == null ? "" : range);
        if (!matcher.matches() || matcher.group(1).isEmpty() && matcher.group(2).isEmpty()
                || !matcher.group(1).isEmpty() && !matcher.group(2).isEmpty() && Long.parseLong(matcher.group(2)) < Long.parseLong(matcher.group(1)))
        {
            send(exchange, 200, bytes);
            return;
        }
        final long size = bytes.length;
        final long first = matcher.group(1).isEmpty() ? Math.max(0, size - Long.parseLong(matcher.group(2))) : Long.parseLong(matcher.group(1));
        final long last = matcher.group(1).isEmpty() || matcher.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(matcher.group(2)), size - 1);
        if (first >= size)
        {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            throw new Refusal(416, "Range not satisfiable: " + range);
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + size);
        send(exchange, 206, Arrays.copyOfRange(bytes, (int) first, (int) last + 1));
    }

    private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException
    {
        // A length of -1 tells the server that there is no body; 0 would make it chunked.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private JsonNode readJson(final HttpExchange exchange) throws IOException, Refusal
    {
        try
        {
            return json.readTree(readAll(exchange.getRequestBody()));
        }
        catch (JsonProcessingException exc)
        {
            throw new Refusal(400, "Malformed JSON: " + exc.getOriginalMessage());
        }
    }

    private static String text(final JsonNode node, final String field) throws Refusal
    {
        final String value = node == null ? null : node.path(field).textValue();
        if (value == null)
        {
            throw new Refusal(400, "Malformed JSON: no text field " + field);
        }
        return value;
    }

    private static String nameOf(final String rawQuery) throws IOException
    {
        for (final String param : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            if (param.startsWith("name="))
            {
                return decode(param.substring("name=".length()));
            }
        }
        return null;
    }

    private static String decode(final String value) throws IOException
    {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static byte[] readAll(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static final class StoredFile
    {
        private final String id = UUID.randomUUID().toString();
        private final String name;
        private final byte[] bytes;

        private StoredFile(final String name, final byte[] bytes)
        {
            this.name = name;
            this.bytes = bytes;
        }

        private boolean hasText()
        {
            return name != null && name.endsWith(".txt");
        }
    }

    /**
     * An error answer: its status and a short text body.
     */
    private static final class Refusal extends Exception
    {
        private final int status;

        private Refusal(final int status, final String message)
        {
            super(message);
            this.status = status;
        }
    }
}
