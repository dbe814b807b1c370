/*
 * Resolves and creates the client's data folders: a parent directory, set explicitly or defaulting
 * to the user's home, holds an Xyren folder with game, resources, logs and dumps subfolders and
 * two files. Every getter recreates missing folders on each call, and synchronized methods guard
 * dataParent.
 */
package com.alrevia.xyren.client;

import java.io.File;

public final class DataDirectory {

    /**
     * Rejects blank input, stores the absolute path and creates Xyren and Xyren/game at once,
     * throwing IllegalStateException if either cannot be made.
     */
    public static synchronized void setDataParent(String dataParent) {
        if (dataParent == null || dataParent.trim().isEmpty()) {
            throw new IllegalArgumentException("Xyren data parent is required");
        }
        DataDirectory.dataParent = new File(dataParent).getAbsoluteFile();
        ensureDirectory(getAppDir());
        ensureDirectory(new File(getAppDir(), "game"));
    }

    /**
     * Falls back to the user.home property, or the working directory if it is unset, when no
     * parent was set.
     */
    public static synchronized File getDataDir() {
        if (dataParent == null) {
            dataParent = new File(System.getProperty("user.home", ".")).getAbsoluteFile();
        }
        File directory = getAppDir();
        ensureDirectory(directory);
        return directory;
    }

    public static File getGameDir() {
        return getSubdir("game");
    }

    public static File getResourcesDir() {
        return getSubdir("resources");
    }

    public static File getLogsDir() {
        return getSubdir("logs");
    }

    public static File getDumpsDir() {
        return getSubdir("dumps");
    }

    public static File getInstallationIdFile() {
        return new File(getDataDir(), "installation-id.xyren");
    }

    public static File getCollectDataFile() {
        return new File(getDataDir(), "collect-data.txt");
    }

    private static synchronized File getSubdir(String name) {
        File directory = new File(getDataDir(), name);
        ensureDirectory(directory);
        return directory;
    }

    private static File getAppDir() {
        return new File(dataParent, APP_DIR_NAME);
    }

    private static void ensureDirectory(File directory) {
        // The second isDirectory check covers mkdirs returning false because the folder appeared
        // in between.
        if (directory.isDirectory() || directory.mkdirs()) {
            return;
        }
        if (!directory.isDirectory()) {
            throw new IllegalStateException(
                    "unable to create Xyren directory " + directory);
        }
    }

    private DataDirectory() {
    }

    /**
     * Clears the parent so the next getDataDir falls back to the home directory again.
     */
    static synchronized void reset() {
        dataParent = null;
    }

    private static final String APP_DIR_NAME = "Xyren";

    private static File dataParent;
}
