/*
 * Gives libGDX audio loaders a FileHandle for audio held in memory. On Android, createHandle
 * writes the bytes to a local audio-cache file named from their length and hash. It rewrites that
 * file only when it is missing or differs in length, and returns the real file. Elsewhere it
 * returns an instance whose read, length and naming methods serve the array directly.
 */
package com.alrevia.xyren.client.model.music;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

/**
 * File handle over in-memory audio bytes. On Android the bytes are written once to a
 * local cache directory and that file is returned instead; other platforms read the
 * bytes straight from memory.
 */
public class ByteArrayFileHandle extends FileHandle {

    private final byte[] data;
    private final String fileExtension;

    public static FileHandle createHandle(byte[] data, String fileExtension, String baseName) {
        if (Gdx.app != null && Gdx.files != null && Gdx.app.getType() == Application.ApplicationType.Android) {
            FileHandle cacheDir = Gdx.files.local("audio-cache");
            cacheDir.mkdirs();
            FileHandle cached = cacheDir.child(cacheFileName(baseName, fileExtension, data));
            if (!cached.exists() || cached.length() != (data == null ? 0 : data.length)) {
                cached.writeBytes(data == null ? new byte[0] : data, false);
            }
            return cached;
        }

        return new ByteArrayFileHandle(data, fileExtension);
    }

    public ByteArrayFileHandle(byte[] data, String fileExtension) {
        this.data = data;
        this.fileExtension = fileExtension;
    }

    private static String cacheFileName(String baseName, String fileExtension, byte[] data) {
        // Characters outside the allowed set become underscores in the base name and are dropped
        // from the extension; null or empty input falls back to audio and bin.
        String base = (baseName == null || baseName.isEmpty()) ? "audio" : baseName.replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = (fileExtension == null || fileExtension.isEmpty()) ? "bin" : fileExtension.replaceAll("[^A-Za-z0-9]", "");
        long len = data == null ? 0L : data.length;
        int hash = Arrays.hashCode(data);
        // Length fills the high 32 bits and the hash, masked to unsigned, the low bits. For
        // example, 4 bytes with hash -1 give the stamp 4ffffffff.
        long stamp = (len << 32) ^ (hash & 0xFFFFFFFFL);
        return base + "-" + Long.toHexString(stamp) + "." + ext;
    }

    @Override
    public InputStream read() {
        // A null array reads as an empty stream; each call returns a new stream positioned at the
        // first byte.
        return new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    @Override
    public String extension() {
        return fileExtension;
    }

    @Override
    public String name() {
        return "audio." + fileExtension;
    }

    @Override
    public String path() {
        return "audio." + fileExtension;
    }

    @Override
    public File file() {
        // Constructing a File touches nothing on disk; the path holds only the same synthetic name
        // that name and path return.
        return new File("audio." + fileExtension); 
    }

    @Override
    public long length() {
        return data == null ? 0 : data.length;
    }
}
