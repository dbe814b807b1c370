package com.alrevia.xyren.client.io.cache;

import com.alrevia.xyren.client.model.WeightedLruCache;

/**
 * A least-recently-used cache of decoded objects under a long key.
 */
public class ObjectCache extends WeightedLruCache<Long, Object> {

    public ObjectCache(int capacity) {
        super(capacity);
    }

    public void put(Object value, long key) {
        add(key, value);
    }
}
