package com.alrevia.xyren.client.net.request;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The request context of the world the client is on, with its texture stream: pre-mipped texture
 * layers streamed for that world. Neither this program nor its servers provide such a stream, so
 * there is no instance and the terrain atlas decodes texture pixels itself.
 */
public final class RequestContext2 {

    private static volatile RequestContext2 instance;

    public final TextureStream textureStream = new TextureStream();

    private RequestContext2() {
    }

    public static RequestContext2 getInstance() {
        return instance;
    }

    public static final class TextureStream {
        private int worldId = -1;
        private final Map<Integer, byte[]> layers = new ConcurrentHashMap<>();
        private final Set<Integer> loading = ConcurrentHashMap.newKeySet();

        public int getWorldId() {
            return worldId;
        }

        public boolean hasTexture(int textureId) {
            return layers.containsKey(textureId);
        }

        public boolean isTextureLoading(int textureId) {
            return loading.contains(textureId);
        }

        public byte[] getTextureBytes(int textureId) {
            return layers.get(textureId);
        }
    }
}
