package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.security.AccountVault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Keeps the remembered account session for one installation, sealed by AccountVault (the
 * platform's key store) in a file under the data directory. Every clear advances the stamp, so a
 * write whose stamp was taken before a clear stores nothing.
 */
public final class SecureStore {
    private final File file;
    private long stamp;

    public SecureStore() {
        this(new File(ClientDirectories.getDataDirectory(), "account-session.bin"));
    }

    SecureStore(File file) {
        this.file = file;
    }

    public synchronized long writeStamp() {
        return stamp;
    }

    /** False only when the session could not be sealed or written. */
    public synchronized boolean write(ClientAccountApi.Session session, UUID installationId, long writeStamp) {
        if (writeStamp != stamp) return true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(installationId.toString());
            out.writeUTF(session.token);
            out.writeUTF(session.sessionId);
            out.writeUTF(session.userName);
            out.writeLong(session.userId);
            out.writeLong(session.getExpiresAt());
            Files.write(file.toPath(), AccountVault.encryptForAccount(bytes.toByteArray()));
            return true;
        } catch (Exception e) {
            System.err.println("[SecureStore] session not stored: " + e);
            return false;
        }
    }

    /** The stored session of this installation, or null when there is none that can be used. */
    public synchronized ClientAccountApi.Session read(UUID installationId) {
        if (!file.isFile()) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    AccountVault.decryptForAccount(Files.readAllBytes(file.toPath()))));
            if (!installationId.toString().equals(in.readUTF())) return null;
            ClientAccountApi.Session session = new ClientAccountApi.Session(in.readUTF(), in.readUTF(),
                    in.readUTF(), in.readLong(), in.readLong());
            return session.isExpired() ? null : session;
        } catch (Exception e) {
            System.err.println("[SecureStore] stored session unreadable: " + e);
            return null;
        }
    }

    public synchronized void clear() {
        stamp++;
        try {
            Files.deleteIfExists(file.toPath());
        } catch (Exception e) {
            System.err.println("[SecureStore] stored session not removed: " + e);
        }
    }
}
