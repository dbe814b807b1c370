package com.alrevia.xyren.client.net.request;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches cache files over HTTPS and checks them against the cache generation's manifest.
 * Fresh fetches take the full path ("game/10/2") under the first URL, cached fetches the path
 * below "cache/" under the second. The manifest, {@code manifest.json} under the directory set by
 * setDirectory, names the generation and one entry per tracked path with its SHA-256 and length:
 * {"generation": "...", "entries": {"cache/1/5": {"sha256": "...", "length": 123}}}. When the
 * server publishes none, nothing is tracked and there is no current generation.
 */
public class CacheVerifier {

    private static volatile String generation;
    private static volatile JsonValue manifestJson;
    private static volatile Map<String, CacheEntryInfo> entries = new ConcurrentHashMap<>();
    private static final Map<String, Integer> reservedSizes = new ConcurrentHashMap<>();

    private final String freshUrl;
    private final String cachedUrl;
    private final HttpRequest http = new HttpRequest();

    public CacheVerifier(String freshUrl, String cachedUrl) {
        this.freshUrl = freshUrl;
        this.cachedUrl = cachedUrl;
    }

    /** One manifest entry: the served path, its SHA-256 and its byte length. */
    public static final class CacheEntryInfo {
        private final String path;
        private final String sha256;
        private final int length;

        public CacheEntryInfo(String path, String sha256, int length) {
            this.path = path;
            this.sha256 = sha256;
            this.length = length;
        }

        public String path() {
            return path;
        }

        public String sha256() {
            return sha256;
        }

        public int expectedLength() {
            return length;
        }

        public boolean matches(byte[] data) {
            return data != null && data.length == length && sha256.equals(digestFor(path, data));
        }
    }

    public HttpRequest.FetchResult fetchFresh(String path) {
        return http.fetchFresh(path, freshUrl, 0);
    }

    public HttpRequest.FetchResult fetchCached(String path) {
        return http.fetchCached(path, cachedUrl, 0);
    }

    public HttpRequest.FetchResult fetchArchive(int group, int file) {
        return fetchCached(group + "/" + file);
    }

    public HttpRequest.FetchResult fetchEntry(CacheEntryInfo entry) {
        return fetchFresh(entry.path());
    }

    /** Loads the manifest under directory; without one, every path is untracked. */
    public static void setDirectory(String directory) {
        HttpRequest.FetchResult result = new HttpRequest().fetchFresh("manifest.json", directory, 0);
        Map<String, CacheEntryInfo> loaded = new ConcurrentHashMap<>();
        JsonValue json = null;
        if (result.isSuccess()) {
            json = new JsonReader().parse(new String(result.getBody(), StandardCharsets.UTF_8));
            for (JsonValue entry = json.get("entries").child; entry != null; entry = entry.next) {
                loaded.put(entry.name, new CacheEntryInfo(entry.name, entry.getString("sha256"), entry.getInt("length")));
            }
        }
        entries = loaded;
        manifestJson = json;
        generation = json == null ? null : json.getString("generation");
    }

    /** The current generation's name, or null when the server publishes no manifest. */
    public static String currentManifest() {
        return generation;
    }

    public static JsonValue loadInlineManifest() {
        return manifestJson;
    }

    public static CacheEntryInfo findEntry(String path) {
        return path == null ? null : entries.get(path);
    }

    public static CacheEntryInfo findLegacyEntry(String path) {
        return findEntry(path);
    }

    /** Throws IllegalStateException when a manifest is in force and does not list the path. */
    public static CacheEntryInfo resolveEntry(String path, boolean bypassCache) {
        CacheEntryInfo entry = findEntry(path);
        if (entry == null && generation != null && path.startsWith("cache/")) {
            throw new IllegalStateException("not in the current manifest: " + path);
        }
        return entry;
    }

    /** The path the server serves a logical path under. */
    public static String resolvePath(String path) {
        CacheEntryInfo entry = findEntry(path);
        return entry == null ? path : entry.path();
    }

    public static boolean isTracked(String path) {
        return findEntry(path) != null;
    }

    /** Untracked paths pass; tracked ones must match their entry. */
    public static boolean verifyPath(String path, byte[] data) {
        CacheEntryInfo entry = findEntry(path);
        return entry == null || entry.matches(data);
    }

    /** Lowercase hex SHA-256 of the data, the digest manifest entries carry. */
    public static String digestFor(String path, byte[] data) {
        try {
            return data == null ? null : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    public static void reserveSpace(String path, int bytes) {
        reservedSizes.put(path, bytes);
    }

    public static int estimateSize(String path, int fallback) {
        CacheEntryInfo entry = findEntry(path);
        return entry != null ? entry.expectedLength() : reservedSizes.getOrDefault(path, fallback);
    }
}
