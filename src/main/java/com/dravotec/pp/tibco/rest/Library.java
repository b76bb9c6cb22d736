/*
 * Talks to a document library's REST API in three steps that must come in order. initialize stores
 * the config, trades the client id and secret for a bearer token, and resolves the folder path to
 * an id. startUpload then opens a job for an SBDF item in that folder, and sendChunk posts
 * numbered byte chunks to that job. The token, folder id and config are instance state that the
 * later calls read, so initialize must run first. Every request goes through send, which turns a
 * status outside 200-299 into an IOException carrying the status and body.
 */
package com.dravotec.pp.tibco.rest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Client of a Spotfire Server library over its REST API: takes an access token with the client
 * credentials, finds the target folder, then uploads a document chunk by chunk.
 */
public class Library {

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set by initialize; uri and authorized read them, so calling another method first fails on
     * the null config.
     */
    private Config config;
    private String token;
    private String folderId;

    /**
     * Takes the access token and looks up the library folder the document goes to.
     */
    public void initialize(Config config) throws IOException, InterruptedException {
        // Stored first because uri, called in the next step, reads config.server.
        this.config = config;
        // The credentials go as HTTP Basic auth: id and secret joined by a colon, then
        // Base64-encoded from UTF-8. The form body asks for the client_credentials grant, with the
        // space-separated scope list URL-encoded.
        String credentials = config.clientId + ":" + config.clientSecret;
        JSONObject answer = send(HttpRequest.newBuilder(uri("/spotfire/oauth2/token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&scope="
                        + URLEncoder.encode("api.library.read api.library.write", StandardCharsets.UTF_8))));
        // getString throws a JSONException when the answer has no access_token, so a success
        // without a token still stops here.
        token = answer.getString("access_token");

        // The folder is looked up by its URL-encoded path, and only the first match is fetched;
        // the type filter keeps a non-folder item at the same path out.
        JSONArray items = send(authorized("/spotfire/api/rest/library/v2/items?path="
                + URLEncoder.encode(config.libraryPath, StandardCharsets.UTF_8) + "&type=spotfire.folder&maxResults=1").GET())
                .getJSONArray("items");
        // An empty list means no folder at that path; stopping here keeps startUpload from sending
        // a null parentId.
        if (items.isEmpty()) {
            throw new IOException("Library folder not found: " + config.libraryPath);
        }
        folderId = items.getJSONObject(0).getString("id");
    }

    /**
     * Opens an upload job for the document.
     * 
     * @return the job id
     */
    String startUpload() throws IOException, InterruptedException {
        // A null keywords array is sent as an empty JSON array.
        JSONObject item = new JSONObject().put("title", config.documentName).put("type", "spotfire.sbdf")
                .put("parentId", folderId).put("description", config.description)
                .put("keywords", new JSONArray(config.keywords == null ? new String[0] : config.keywords));
        JSONObject upload = new JSONObject().put("item", item).put("overwriteIfExists", config.overwriteIfExists);
        return send(authorized("/spotfire/api/rest/library/v2/upload").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(upload.toString()))).getString("jobId");
    }

    /**
     * Sends chunk number chunk (from 1) of the upload job; the last one finishes the upload.
     */
    void sendChunk(String jobId, int chunk, byte[] data, boolean finish) throws IOException, InterruptedException {
        // The chunk number and finish flag travel in the query string; the body is the raw bytes.
        send(authorized("/spotfire/api/rest/library/v2/upload/" + jobId + "?chunk=" + chunk + "&finish=" + finish)
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(data)));
    }

    private URI uri(String path) {
        return URI.create(config.server.replaceAll("/+$", "") + path);
    }

    private HttpRequest.Builder authorized(String path) {
        return HttpRequest.newBuilder(uri(path)).header("Authorization", "Bearer " + token);
    }

    private JSONObject send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division maps the whole 2xx range to 2, so 204 passes and 404 (giving 4) throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Spotfire Server answered " + response.statusCode() + ": " + response.body());
        }
        // An empty success body becomes an empty JSONObject instead of a parse error.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }
}
