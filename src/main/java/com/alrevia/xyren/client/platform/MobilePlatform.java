/*
 * Wraps the mobile launcher's service objects, installs them into the static registries in init
 * and partly undoes that in close. The initialized flag makes both calls idempotent and lets an
 * instance be initialized again after close; both synchronize on the instance. The registries are
 * static, so a second instance's init overwrites the first one's services.
 */
package com.alrevia.xyren.client.platform;

import com.alrevia.xyren.client.LoadingOverlay;
import com.alrevia.xyren.client.LoadingManager;
import com.alrevia.xyren.client.security.SecureKeys;
import com.alrevia.xyren.client.security.ShiftSessionStore;
import com.alrevia.xyren.client.security.XyrenPasskeys;

/** Installs the mobile platform services; closing removes the passkey provider
 * and the loading overlay again. */
public final class MobilePlatform implements AutoCloseable {
    private final String adapterName;
    private final ShiftSessionStore.SessionBackend sessionStore;
    private final SecureKeys.Store keyStore;
    private final XyrenPasskeys.PasskeyProvider passkeyProvider;
    private final LoadingOverlay overlay;
    private boolean initialized;

    public MobilePlatform(String adapterName, ShiftSessionStore.SessionBackend sessionStore,
            SecureKeys.Store keyStore, XyrenPasskeys.PasskeyProvider passkeyProvider,
            LoadingOverlay overlay) {
        // Every service is required and the adapter name must be non-blank, which
        // PlatformRuntime.setFormFactor would also demand; checking here reports the problem at
        // construction instead of at init.
        if (adapterName == null || adapterName.trim().isEmpty()
                || sessionStore == null || keyStore == null
                || passkeyProvider == null || overlay == null) {
            throw new IllegalArgumentException("mobile platform services are required");
        }
        this.adapterName = adapterName.trim();
        this.sessionStore = sessionStore;
        this.keyStore = keyStore;
        this.passkeyProvider = passkeyProvider;
        this.overlay = overlay;
    }

    public synchronized void init() {
        if (initialized) return;
        PlatformRuntime.setFormFactor(PlatformRuntime.FormFactor.MOBILE, adapterName);
        ShiftSessionStore.setBackend(sessionStore);
        SecureKeys.setStore(keyStore);
        XyrenPasskeys.setProvider(passkeyProvider);
        LoadingManager.setOverlay(overlay);
        initialized = true;
    }

    @Override
    public synchronized void close() {
        if (!initialized) return;
        // The provider is cancelled before it is unregistered. The session backend, key store and
        // MOBILE form factor stay installed after close.
        passkeyProvider.cancel();
        XyrenPasskeys.setProvider(null);
        LoadingManager.setOverlay(null);
        initialized = false;
    }
}
