/*
 * Builds the client's fixed web and cache origins, maps world numbers to ports, and joins resource
 * paths onto either origin.
 */
package com.alrevia.xyren.client;

/**
 * Canonical web origins used by the packaged Xyren client.
 */
public final class WebEndpoints {

    public static final String HOST_NAME = "studio.example";
    /** The setting xyren.webUrl (for example http://127.0.0.1:8089) points the web origin elsewhere. */
    public static final String BASE_URL = System.getProperty("xyren.webUrl", "https://" + HOST_NAME);

    public static final String CACHE_HOST = "cache." + HOST_NAME;
    public static final String CACHE_BASE_URL = "https://" + CACHE_HOST;

    public static final int WORLD_PORT_BASE = 43592;
    public static final int WORLD_COUNT = 5;
    /**
     * Accepts worlds 1 to WORLD_COUNT and adds the world number to a fixed offset, so world 1
     * gives 43500 and world 5 gives 43504.
     */
    public static int getWorldPort(int world) {
        if (world < 1 || world > WORLD_COUNT) {
            throw new IllegalArgumentException("Xyren world must be between 1 and " + WORLD_COUNT);
        }
        return 43499 + world;
    }

    public static String toWebUrl(String resource) {
        return joinUrl(BASE_URL, resource);
    }

    public static String toCacheUrl(String resource) {
        return joinUrl(CACHE_BASE_URL, resource);
    }

    /**
     * Null, empty or "/" give the bare base; otherwise exactly one slash separates base and
     * resource, so "a" and "/a" both give base + "/a".
     */
    private static String joinUrl(String base, String resource) {
        if (resource == null || resource.isEmpty() || "/".equals(resource)) {
            return base;
        }
        return base + (resource.charAt(0) == '/' ? resource : "/" + resource);
    }

    private WebEndpoints() {
    }
}
