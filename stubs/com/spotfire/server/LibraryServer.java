/*
 * Stand-in for a Spotfire Server: a plain HTTP server on 127.0.0.1 that serves the four REST calls
 * of a library upload (token, folder look-up, upload job, chunks), with one client's credentials,
 * over a storage folder whose sub-folders are the library folders. A finished upload is stored as
 * {storage}/{path}/{title}.sbdf, with its description and keywords in {title}.sbdf.json beside it.
 *
 * Usage: LibraryServer port client-id client-secret storage-folder
 */
package com.spotfire.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LibraryServer {

    private static final String API = "/spotfire/api/rest/library/v2";

    private final String credentials;
    private final Path storage;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Path> folders = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private interface Call {
        Answer answer(HttpExchange exchange) throws IOException;
    }

    private record Answer(int status, JSONObject body) {
    }

    private static class Upload {
        Path target;
        JSONObject item;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int chunks;
    }

    public LibraryServer(String clientId, String clientSecret, Path storage) {
        this.credentials = clientId + ":" + clientSecret;
        this.storage = storage;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new LibraryServer(args[1], args[2], Paths.get(args[3])));
        System.out.println("Spotfire Server stand-in listening on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, LibraryServer library) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/spotfire/oauth2/token", exchange -> library.serve(exchange, library::token));
        server.createContext(API + "/items", exchange -> library.serve(exchange, library::items));
        server.createContext(API + "/upload", exchange -> library.serve(exchange, library::upload));
        server.start();
        return server;
    }

    private void serve(HttpExchange exchange, Call call) throws IOException {
        Answer answer;
        try {
            answer = call.answer(exchange);
        } catch (RuntimeException e) {
            answer = error(400, "Bad request: " + e.getMessage());
        }
        byte[] body = answer.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Answer error(int status, String description) {
        return new Answer(status, new JSONObject().put("error", new JSONObject().put("code", status).put("description", description)));
    }

    private Answer token(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")
                || !credentials.equals(new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8))) {
            return error(401, "Invalid client credentials");
        }
        if (!"client_credentials".equals(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("grant_type"))) {
            return error(400, "Unsupported grant type");
        }
        String token = UUID.randomUUID().toString();
        // Tokens are never removed, so one stays valid past the 3600 seconds it reports. On a real
        // Spotfire Server it expires.
        tokens.add(token);
        return new Answer(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600));
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
    }

    private Answer items(HttpExchange exchange) {
        if (!authorized(exchange)) {
            return error(401, "Missing or invalid access token");
        }
        String path = query(exchange.getRequestURI().getRawQuery()).get("path");
        Path folder = storage.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!Files.isDirectory(folder)) {
            return error(404, "No folder at " + path);
        }
        String id = UUID.nameUUIDFromBytes(folder.toString().getBytes(StandardCharsets.UTF_8)).toString();
        folders.put(id, folder);
        JSONObject item = new JSONObject().put("id", id).put("path", path).put("type", "spotfire.folder");
        return new Answer(200, new JSONObject().put("items", new JSONArray().put(item)));
    }

    private Answer upload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return error(401, "Missing or invalid access token");
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals(API + "/upload")) {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Upload upload = new Upload();
            upload.item = request.getJSONObject("item");
            Path folder = folders.get(upload.item.getString("parentId"));
            if (folder == null) {
                return error(404, "No folder with id " + upload.item.getString("parentId"));
            }
            upload.target = folder.resolve(upload.item.getString("title") + ".sbdf");
            if (Files.exists(upload.target) && !request.optBoolean("overwriteIfExists")) {
                return error(409, "The document " + upload.item.getString("title") + " already exists");
            }
            String jobId = UUID.randomUUID().toString();
            uploads.put(jobId, upload);
            return new Answer(201, new JSONObject().put("jobId", jobId));
        }
        String jobId = path.substring(path.lastIndexOf('/') + 1);
        Upload upload = uploads.get(jobId);
        if (upload == null) {
            return error(404, "No upload job " + jobId);
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (Integer.parseInt(query.get("chunk")) != upload.chunks + 1) {
            return error(400, "Expected chunk " + (upload.chunks + 1));
        }
        upload.chunks++;
        upload.data.write(exchange.getRequestBody().readAllBytes());
        if (Boolean.parseBoolean(query.get("finish"))) {
            uploads.remove(jobId);
            Files.write(upload.target, upload.data.toByteArray());
            JSONObject about = new JSONObject().put("description", upload.item.optString("description"))
                    .put("keywords", upload.item.optJSONArray("keywords"));
            Files.writeString(Paths.get(upload.target + ".json"), about.toString(2));
        }
        return new Answer(200, new JSONObject().put("jobId", jobId).put("chunks", upload.chunks));
    }

    private static Map<String, String> query(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }
}
