/*
 * Keeps a process-wide set of capability names that a remote JSON file switches off. Capabilities
 * are on by default. load() runs once, applies the cached set at once, and refreshes it on a
 * background thread. A valid response replaces the live set and updates the cache. Any failed or
 * invalid fetch leaves both the live set and the cache as they were.
 */
package com.galvaro.tv;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Remotely controlled feature kill-switches. */
final class TvFlags {
    static final String URL = "https://app.example/app-flags.json";
    static final String TV_OVERLAY_ACCESSIBILITY = "tv_overlay_accessibility";
    private static final String PREF = "featureFlagsOff";
    /**
     * Limits characters in parse and bytes in read.
     */
    private static final int MAX_BYTES = 4096;

    /**
     * A single daemon thread runs fetches one after another and never keeps the process alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                var thread = new Thread(runnable, "feature-flags");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Always replaced whole with an unmodifiable set and never mutated, so readers need no lock.
     */
    private static volatile Set<String> off = Collections.emptySet();
    private static volatile Set<String> debugOff;
    private static volatile boolean loaded;

    private TvFlags() {}

    static boolean on(String capability) {
        var local = debugOff;
        // A non-null debugOff set takes precedence over the fetched set.
        return !(local == null ? off : local).contains(capability);
    }

    static Set<String> parse(int status, String body) {
        // Null means "reject", and callers then keep the previous set.
        if (status != 200 || body == null || body.isEmpty() || body.length() > MAX_BYTES) {
            return null;
        }
        try {
            var root = new JSONObject(body);
            // Only an integer 1 passes. A string "1" or a missing version is rejected.
            if (!Integer.valueOf(1).equals(root.opt("schema_version"))) return null;
            var rawOff = root.optJSONArray("off");
            var parsed = new HashSet<String>();
            // A missing "off" array, or one holding only empty strings, gives an empty set, which
            // turns every capability back on.
            if (rawOff != null) {
                for (var index = 0; index < rawOff.length(); index++) {
                    var capability = rawOff.optString(index, "");
                    if (!capability.isEmpty()) parsed.add(capability);
                }
            }
            return Collections.unmodifiableSet(parsed);
        } catch (Exception malformed) {
            return null;
        }
    }

    /** Load cached flags now and refresh asynchronously. */
    static synchronized void load(SharedPreferences preferences) {
        // Only the first call per process, or per resetForTest, does anything. Later calls with
        // other preferences are ignored.
        if (loaded) return;
        loaded = true;
        // The stored set is copied, so the cache's own set is never handed out or changed.
        off = Collections.unmodifiableSet(new HashSet<>(
                preferences.getStringSet(PREF, Collections.emptySet())));
        WORKER.execute(() -> {
            var fresh = read();
            if (fresh == null) return;
            off = fresh;
            preferences.edit().putStringSet(PREF, new HashSet<>(fresh)).apply();
        });
    }

    private static Set<String> read() {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(URL).openConnection();
            // Redirects are not followed, so a 3xx answer is treated as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != 200) return null;
            try (var input = connection.getInputStream()) {
                var buffer = new ByteArrayOutputStream();
                var chunk = new byte[1024];
                while (true) {
                    int read = input.read(chunk);
                    if (read == -1) break;
                    // An over-limit body is rejected rather than truncated. After four full
                    // 1024-byte chunks, any further byte returns null.
                    if (buffer.size() + read > MAX_BYTES) return null;
                    buffer.write(chunk, 0, read);
                }
                // Parse checks the character length again, after UTF-8 decoding.
                return parse(status, new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception unavailable) {
            // Network, cast and I/O errors all end as null, so the cached flags stay in force.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Lets tests run load() again from an empty state.
     */
    static void resetForTest() {
        off = Collections.emptySet();
        debugOff = null;
        loaded = false;
    }

    static void setOffForTest(Set<String> capabilities) {
        off = Collections.unmodifiableSet(new HashSet<>(capabilities));
    }

    static void debugOverride(String capability) {}
}
