/*
 * Talks to a JSON web service for Artifact mode through one OkHttp client with fixed timeouts and
 * no redirects or retries. Each public call builds a request carrying a bearer token from the
 * NoticeClient and passes it, with a byte cap for that call, to execute. execute checks for status
 * 200, enforces the size cap, parses JSON and requires an "ok" flag. A 401 response or a failure
 * to get a token surfaces as AuthExpired, so callers can tell an expired session apart from other
 * IOExceptions. upload streams a content URI as a multipart form and checks the 32 MiB limit
 * against both the reported size and the bytes actually read.
 */
package com.syderix.livekit;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, single-request client for Artifact mode. */
public final class ArtifactClient {
    private static final String LIBRARY = "https://service.example/hermes-trial/api/mobile/";
    private static final String BASE = LIBRARY + "artifact";
    /**
     * Caps are in bytes: 2 MiB for state and playlists and 32 MiB for uploads; other calls pass
     * their own cap inline.
     */
    private static final int STATE_LIMIT = 2 * 1024 * 1024;
    private static final int UPLOAD_LIMIT = 32 * 1024 * 1024;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * With redirects off, a 3xx response reaches execute and fails its status check. callTimeout
     * bounds the whole call, including a slow upload body.
     */
    private final OkHttpClient transport = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS).callTimeout(75, TimeUnit.SECONDS).build();
    private final NoticeClient auth;

    public ArtifactClient(NoticeClient auth) { this.auth = auth; }

    public JSONObject state() throws IOException { return execute(new Request.Builder()
            .url(BASE).header("Accept", "application/json")
            .header("Authorization", "Bearer " + token()).get().build(), STATE_LIMIT); }

    public JSONObject playlists() throws IOException { return execute(new Request.Builder()
            .url(LIBRARY + "playlists").header("Accept", "application/json")
            .header("Authorization", "Bearer " + token()).get().build(), STATE_LIMIT); }

    public JSONObject playlistEntries(String playlistId) throws IOException {
        // Entry lists get a 4 MiB cap, twice STATE_LIMIT.
        return execute(new Request.Builder().url(LIBRARY + "playlists/" + playlistId)
                .header("Accept", "application/json").header("Authorization", "Bearer " + token())
                .get().build(), 4 * 1024 * 1024);
    }

    /**
     * The query is URL-encoded as UTF-8, so "rock & roll" becomes "rock+%26+roll".
     */
    public JSONObject searchPlaylists(String query) throws IOException {
        return execute(new Request.Builder()
                .url(LIBRARY + "playlist-search?q=" + URLEncoder.encode(query, "UTF-8"))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token()).get().build(), 1024 * 1024);
    }

    public JSONObject pairCode() throws IOException { return execute(new Request.Builder()
            .url(LIBRARY + "player/pair-code").header("Accept", "application/json")
            .header("Authorization", "Bearer " + token()).get().build(), 64 * 1024); }

    /**
     * OkHttp needs a body for POST, so an empty JSON body is sent.
     */
    public JSONObject regeneratePairCode() throws IOException { return execute(new Request.Builder()
            .url(LIBRARY + "player/regenerate-code").header("Accept", "application/json")
            .header("Authorization", "Bearer " + token())
            .post(RequestBody.create(new byte[0], JSON)).build(), 64 * 1024); }

    /**
     * Posts the given object as UTF-8 JSON to the same endpoint that state() reads.
     */
    public JSONObject action(JSONObject value) throws IOException { return execute(new Request.Builder()
            .url(BASE).header("Accept", "application/json")
            .header("Authorization", "Bearer " + token())
            .post(RequestBody.create(value.toString().getBytes(StandardCharsets.UTF_8), JSON)).build(),
            64 * 1024); }

    /** Streams one selected file, capped at 32 MB. */
    public JSONObject upload(ContentResolver resolver, Uri uri, String artifactId)
            throws IOException {
        // The id must be "art_" followed by exactly 24 lowercase hex digits; null or any other
        // form fails before any I/O.
        if (artifactId == null || !artifactId.matches("art_[0-9a-f]{24}"))
            throw new IOException("No active artifact.");
        // These are the defaults when the provider reports no name or size; -1 means the size is
        // unknown.
        String name = "archivo"; long size = -1;
        try (Cursor cursor = resolver.query(uri, new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int n = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int s = cursor.getColumnIndex(OpenableColumns.SIZE);
                // Both columns are optional: getColumnIndex returns -1 when a column is absent,
                // and a null SIZE leaves size at -1.
                if (n >= 0) name = cursor.getString(n); if (s >= 0 && !cursor.isNull(s)) size = cursor.getLong(s);
            }
        }
        if (name == null || name.trim().isEmpty()) name = "archivo";
        name = name.replace('/', '_').replace('\\', '_');
        // Keeps the last 180 characters so the extension survives; a 200-character name loses its
        // first 20.
        if (name.length() > 180) name = name.substring(name.length() - 180);
        // The early reject applies only when a size is known; an unknown size of -1 relies on the
        // check made while streaming.
        if (size > UPLOAD_LIMIT) throw new IOException("El archivo supera 32 MB.");
        final String fileName = name; final long length = size;
        String type = resolver.getType(uri); final String mediaType =
                type == null || type.isEmpty() ? "application/octet-stream" : type;
        RequestBody file = new RequestBody() {
            @Override public MediaType contentType() { return MediaType.parse(mediaType); }
            // A length of -1 tells OkHttp the length is unknown.
            @Override public long contentLength() { return length; }
            // Each call reopens the stream and reads from the start. The running total stops at 32
            // MiB even if the provider under-reported the size.
            @Override public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) throw new IOException("No pude leer el archivo.");
                    byte[] chunk = new byte[64 * 1024]; long total = 0;
                    for (int n; (n = in.read(chunk)) != -1;) {
                        // The check runs before the write, so no more than UPLOAD_LIMIT bytes are
                        // ever sent.
                        total += n; if (total > UPLOAD_LIMIT) throw new IOException("El archivo supera 32 MB.");
                        sink.write(chunk, 0, n);
                    }
                }
            }
        };
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("artifact", artifactId)
                .addFormDataPart("file", fileName, file).build();
        // The upload's JSON reply is capped at 64 KiB.
        return execute(new Request.Builder().url(BASE + "/upload")
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token()).post(body).build(), 64 * 1024);
    }

    private JSONObject execute(Request request, int limit) throws IOException {
        try (Response response = transport.newCall(request).execute()) {
            // 401 is checked before other statuses so that it maps to AuthExpired rather than the
            // generic failure.
            if (response.code() == 401) throw new AuthExpired();
            if (response.code() != 200) throw new IOException("Artifact request failed.");
            ResponseBody body = response.body();
            if (body == null) throw new IOException("Empty artifact response.");
            // contentLength is -1 when unknown, which passes here and leaves the check made while
            // reading.
            if (body.contentLength() > limit)
                throw new IOException("Artifact response too large.");
            byte[] raw;
            try (InputStream in = body.byteStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) != -1) {
                    // Compares n with the room left; for example, with a 65536 limit and 60000
                    // bytes buffered, a read of more than 5536 bytes is rejected.
                    if (n > limit - out.size()) throw new IOException("Artifact response too large.");
                    out.write(buffer, 0, n);
                } raw = out.toByteArray();
            }
            JSONObject value;
            // A parse error is replaced by a fixed message and the original exception isn't
            // chained.
            try { value = new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
            catch (JSONException error) { throw new IOException("Invalid artifact response."); }
            // A 200 reply still fails unless "ok" is true, and the server's "error" text becomes
            // the message when it is non-empty.
            if (!value.optBoolean("ok", false)) {
                String message = value.optString("error", "");
                throw new IOException(!message.isEmpty() ? message : "Artifact request failed.");
            }
            return value;
        }
    }

    private String token() throws IOException {
        // Any failure to get a token is rethrown as AuthExpired, dropping the cause.
        try { return auth.artifactToken(); }
        catch (IOException error) { throw new AuthExpired(); }
    }

    /**
     * AuthExpired extends IOException, so callers can catch it before a general IOException
     * handler.
     */
    public static final class AuthExpired extends IOException {
        AuthExpired() { super("Artifact session expired."); }
    }
}
