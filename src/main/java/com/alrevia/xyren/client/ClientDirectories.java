/*
 * Resolves the client's data folder, <parent>/Xyren, and its named subfolders, creating each one
 * on demand. The parent comes from setDataParent; if that was never called, it comes from the
 * user.home property, or the current directory when that property is absent. Every getter goes
 * through getDataDirectory, so the folder exists before a subfolder or file path is built under
 * it. The methods that read or change the parent synchronize on the class, so the parent cannot be
 * swapped in the middle of a lookup.
 */
package com.alrevia.xyren.client;

import java.io.File;

/** Persistent client data directories. */
public final class ClientDirectories {
	private static final String DIRECTORY_NAME = "Xyren";

	private static File dataParent;

	private ClientDirectories() {
	}

	public static synchronized void setDataParent(final String dataParentPath) {
		if (dataParentPath == null || dataParentPath.trim().isEmpty()) {
			throw new IllegalArgumentException("Xyren data parent is required");
		}
		// Example: "data" with working directory /home/u becomes /home/u/data, and the next two
		// calls create /home/u/data/Xyren and /home/u/data/Xyren/game.
		dataParent = new File(dataParentPath).getAbsoluteFile();
		ensureDirectory(getXyrenDirectory());
		ensureDirectory(new File(getXyrenDirectory(), "game"));
	}

	public static synchronized File getDataDirectory() {
		if (dataParent == null) {
			dataParent = new File(System.getProperty("user.home", ".")).getAbsoluteFile();
		}
		File directory = getXyrenDirectory();
		ensureDirectory(directory);
		return directory;
	}

	public static File getGameDirectory() {
		return getSubdirectory("game");
	}

	public static File getResourcesDirectory() {
		return getSubdirectory("resources");
	}

	public static File getLogsDirectory() {
		return getSubdirectory("logs");
	}

	public static File getDumpsDirectory() {
		return getSubdirectory("dumps");
	}

	/**
	 * Only a path is built here; the parent folder is created, but the file itself is not.
	 */
	public static File getInstallationIdFile() {
		return new File(getDataDirectory(), "installation-id.xyren");
	}

	public static File getCollectDataFile() {
		return new File(getDataDirectory(), "collect-data.txt");
	}

	private static synchronized File getSubdirectory(final String name) {
		File directory = new File(getDataDirectory(), name);
		ensureDirectory(directory);
		return directory;
	}

	private static File getXyrenDirectory() {
		return new File(dataParent, DIRECTORY_NAME);
	}

	private static void ensureDirectory(final File directory) {
		// Throws only when the path is still not a directory after mkdirs, so a folder created at
		// the same moment by another thread or process counts as success.
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IllegalStateException("unable to create Xyren directory " + directory);
		}
	}

	/**
	 * Clears the parent so the next getDataDirectory falls back to user.home again.
	 */
	static synchronized void reset() {
		dataParent = null;
	}
}
