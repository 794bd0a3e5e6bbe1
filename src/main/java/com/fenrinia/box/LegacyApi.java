/*
 * Sends synchronous JSON POST requests to the backend and returns the parsed envelope, throwing
 * when its code is not a success. call() adds the token from legacy_session prefs as a header, and
 * publicCall() sends none. Both go through post(), which must run off the main thread because it
 * does network I/O.
 */
package com.fenrinia.box;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The game box's backend: JSON POSTs to ApiConfig.app(action), answering an envelope {code, msg, data}. */
final class LegacyApi {
    static JSONObject args(Object... keyValues) {
        JSONObject body = new JSONObject();
        // Keys and values alternate and a trailing odd element is dropped, so args("a", 1, "b")
        // gives {"a":1}; a non-String key throws ClassCastException.
        try { for (int i = 0; i + 1 < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return body;
    }

    static JSONObject publicCall(Context context, String action, JSONObject body) throws Exception { return post(action, body, null); }

    static JSONObject call(Context context, String action, JSONObject body) throws Exception {
        // A missing token becomes an empty string, so the token header is still sent, only blank.
        return post(action, body, context.getSharedPreferences("legacy_session", Context.MODE_PRIVATE).getString("token", ""));
    }

    private static JSONObject post(String action, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.app(action)).openConnection();
        try {
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setDoOutput(true);
            connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) connection.setRequestProperty("token", token);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = connection.getResponseCode();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Error bodies come from the error stream, which may be null, hence the null check in
            // the loop.
            try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192]; int read;
                while (input != null && (read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            }
            JSONObject envelope = new JSONObject(bytes.toString("UTF-8"));
            int result = envelope.optInt("code", -1);
            // Only envelope codes 0 and 200 pass. A missing code reads as -1 and throws, with msg
            // or the HTTP status as its message. A non-JSON body already fails in the JSONObject
            // constructor.
            if (result != 0 && result != 200) throw new Exception(envelope.optString("msg", "HTTP " + code));
            return envelope;
        } finally {
            connection.disconnect();
        }
    }
}
