package com.alrevia.xyren.client.io.cache;

/**
 * A node kept in the client's object caches.
 */
public class CacheEntry extends Node {
}
