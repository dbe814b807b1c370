/*
 * Declares two ways to get raw chunk bytes, one direct and one cached, each keyed by a region, a
 * name and two int positions.
 */
package com.alrevia.xyren.client.net.request;

import java.io.FileNotFoundException;

/**
 * Source of raw chunk bytes.
 */
public interface ChunkSource {
    byte[] fetchChunk(String region, int begin, String name, int end) throws FileNotFoundException;
    byte[] fetchCachedChunk(String region, int begin, String name, int end) throws FileNotFoundException;
}
