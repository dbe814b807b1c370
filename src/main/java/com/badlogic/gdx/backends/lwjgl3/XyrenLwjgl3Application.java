package com.badlogic.gdx.backends.lwjgl3;

import com.badlogic.gdx.ApplicationListener;

/**
 * The desktop application the launcher starts. It lives in the backend's package to reach the
 * window creation step, and calls a {@link NativeWindowListener}'s nativeTick once per loop
 * iteration for as long as its window is open.
 */
public class XyrenLwjgl3Application extends Lwjgl3Application {

    /** A window listener that is also ticked on the main loop while its window runs. */
    public interface NativeWindowListener extends Lwjgl3WindowListener {
        void nativeTick(Lwjgl3Window window);
    }

    public XyrenLwjgl3Application(ApplicationListener listener, Lwjgl3ApplicationConfiguration config) {
        super(listener, config);
    }

    @Override
    void createWindow(Lwjgl3Window window, Lwjgl3ApplicationConfiguration config, long sharedContext) {
        super.createWindow(window, config, sharedContext);
        if (window.getWindowListener() instanceof NativeWindowListener) {
            postTick(window, (NativeWindowListener) window.getWindowListener());
        }
    }

    /** Runnables posted while the loop runs its queue are run on the next iteration. */
    private void postTick(Lwjgl3Window window, NativeWindowListener listener) {
        postRunnable(() -> {
            if (window.shouldClose()) return;
            listener.nativeTick(window);
            postTick(window, listener);
        });
    }
}
