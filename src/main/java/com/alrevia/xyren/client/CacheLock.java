/*
 * Makes sure only one client process uses the cache root at a time by taking an exclusive file
 * lock on a marker file there. acquireCacheLock creates the root if needed and tries the lock
 * without waiting. On failure it throws IOException, which the launcher turns into exit code
 * CACHE_LOCKED_EXIT_CODE. On success it keeps the file, channel and lock in static fields so the
 * lock stays held.
 */
package com.alrevia.xyren.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Exclusive local cache guard.
 *
 * <p>Holds a file lock in the cache root so that a second client started
 * while the lock is held is rejected.</p>
 */
public final class CacheLock {
	public static final int CACHE_LOCKED_EXIT_CODE = 23;

	private static RandomAccessFile lockFile;
	private static FileChannel lockChannel;
	private static FileLock fileLock;

	private CacheLock() {
	}

	public static synchronized void acquireCacheLock() throws IOException {
		// Repeat calls in the same process do nothing while the held lock is still valid.
		if (fileLock != null && fileLock.isValid()) return;
		File root = ClientDirectories.getGameDirectory();
		// The second isDirectory check covers another process creating the directory between the
		// first check and mkdirs.
		if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
			throw new IOException("could not create cache root " + root);
		}
		RandomAccessFile random = new RandomAccessFile(
				new File(root, ".xyren-cache-owner.lock"), "rw");
		FileChannel channel = random.getChannel();
		FileLock acquired;
		try {
			// tryLock never blocks: it returns null when another process holds the lock, and
			// throws OverlappingFileLockException when this JVM already holds an overlapping one;
			// every failure path closes the channel and file before throwing.
			acquired = channel.tryLock();
		} catch (OverlappingFileLockException e) {
			closeQuietly(channel, random);
			throw new IOException("another Xyren client already owns the cache", e);
		} catch (IOException e) {
			closeQuietly(channel, random);
			throw e;
		}
		if (acquired == null) {
			closeQuietly(channel, random);
			throw new IOException("another Xyren client already owns the cache");
		}
		// The fields are assigned only after success, so a failed attempt leaves them unchanged
		// and a later call can try again.
		lockFile = random;
		lockChannel = channel;
		fileLock = acquired;
	}

	private static void closeQuietly(FileChannel channel, RandomAccessFile random) {
		try {
			channel.close();
		} catch (IOException ignored) {
		}
		try {
			random.close();
		} catch (IOException ignored) {
		}
	}
}
