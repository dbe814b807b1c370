/*
 * Removes a saved session by deleting its per-user file, named from the username's hash, in the
 * cache directory's security folder; a missing file is not an error.
 */
package com.alrevia.xyren.client.security;

import com.alrevia.xyren.client.SignLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class DpapiFileSessionRemover implements ShiftSessionStore.SessionBackend {
    @Override
    public void remove(String username) throws Exception {
        Files.deleteIfExists(sessionFile(username).toPath());
    }

    @Override
    public String backendName() {
        return "Windows DPAPI";
    }

    private static File sessionFile(String username) throws IOException {
        File directory = new File(SignLink.getCacheDirPath(), "security");
        // isDirectory is checked again after mkdirs fails, because another thread or process may
        // have created the folder in between.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("unable to create secure-session directory");
        }
        return new File(directory, "shift-" + ShiftSessionStore.sha256Hex(username) + ".bin");
    }
}
