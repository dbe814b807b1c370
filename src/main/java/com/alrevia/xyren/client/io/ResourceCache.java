package com.alrevia.xyren.client.io;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.net.request.CacheManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Store 20: named resources (sprites and the like) kept as files under the cache directory,
 * fetched from the cache server through CacheManager when absent.
 */
public class ResourceCache {

    private final File directory = new File(ClientDirectories.getDataDirectory(), "xyren-store-20");
    private final ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ResourceCache-Loader");
        thread.setDaemon(true);
        return thread;
    });

    private File fileFor(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(directory, path);
    }

    /** The stored bytes, or null when the resource is not stored. */
    public byte[] readCached(String path) throws IOException {
        File file = fileFor(path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The stored bytes, fetched and stored first when absent; null when the server has none. */
    public byte[] fetchBytes(String path) throws IOException {
        byte[] data = readCached(path);
        if (data == null) {
            CacheManager manager = CacheManager.getInstance();
            data = manager == null ? null : manager.fetchResource(path, false);
            if (data != null) {
                updateResource(path, data);
            }
        }
        return data;
    }

    /** Fetches the resource in the background and stores it under its file name. */
    public void requestLoad(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        loader.execute(() -> {
            CacheManager manager = CacheManager.getInstance();
            byte[] data = manager == null ? null : manager.fetchResource(path, false);
            if (data != null) {
                updateResource(name, data);
            }
        });
    }

    public boolean updateResource(String path, byte[] data) {
        File file = fileFor(path);
        try {
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + ".tmp");
            Files.write(temp.toPath(), data);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void evict(String path) {
        fileFor(path).delete();
    }

    public void close() throws IOException {
        loader.shutdownNow();
    }
}
