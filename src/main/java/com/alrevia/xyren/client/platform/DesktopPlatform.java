/*
 * Installs the desktop services at launch: it marks the runtime as desktop, registers a Java
 * version string and a GC counter supplier, and hands the session, key and passkey backends to
 * their registries. init must run before anything reads those registries.
 */
package com.alrevia.xyren.client.platform;

import com.alrevia.xyren.client.security.DesktopKeyStore;
import com.alrevia.xyren.client.security.DesktopPasskeyBridge;
import com.alrevia.xyren.client.security.DesktopSessionBackend;
import com.alrevia.xyren.client.security.SecureKeys;
import com.alrevia.xyren.client.security.ShiftSessionStore;
import com.alrevia.xyren.client.security.XyrenPasskeys;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public final class DesktopPlatform {

    private DesktopPlatform() {
    }

    public static void init() {
        PlatformRuntime.setFormFactor(PlatformRuntime.FormFactor.DESKTOP, "libgdx-desktop");
        PlatformRuntime.setRuntimeInfo("Java " + System.getProperty("java.version"),
                DesktopPlatform::collectGcStats);
        ShiftSessionStore.setBackend(DesktopSessionBackend.create());
        SecureKeys.setStore(DesktopKeyStore.create());
        XyrenPasskeys.setProvider(new DesktopPasskeyBridge());
    }

    private static PlatformRuntime.GcStats collectGcStats() {
        long count = 0;
        long timeMs = 0;
        // Sums counts and times across every collector the JVM reports; e.g. collectors reporting
        // 3 collections in 12 ms and 1 in 40 ms give GcStats(4, 52), and an empty list gives (0,
        // 0).
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            long collectionCount = collector.getCollectionCount();
            long collectionTime = collector.getCollectionTime();
            // A negative value means the collector does not report it; no complete sample exists.
            if (collectionCount < 0 || collectionTime < 0) {
                // This null passes through PlatformRuntime.getGcStats unchanged, so callers see it
                // the same way as a missing supplier.
                return null;
            }
            count += collectionCount;
            timeMs += collectionTime;
        }
        return new PlatformRuntime.GcStats(count, timeMs);
    }
}
