/*
 * Holds process-wide platform state in static fields that launcher code fills at startup and the
 * rest of the client reads: form factor and adapter name, runtime name and a GC counter supplier,
 * a network status provider, a frame timer, a single frame listener and an exit hook. Getters read
 * the volatile fields without locking and cope with unset values by returning null, a default, or
 * a fixed fallback such as NetworkStatus.UNAVAILABLE. The listener, form factor and exit hook
 * setters are synchronized, so a compare-and-clear cannot interleave with a replacement. The
 * season helpers are separate, pure calendar logic.
 */
package com.alrevia.xyren.client.platform;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.Supplier;

/**
 * Process-wide registry for the desktop and mobile platform services that the
 * launchers install.
 */
public final class PlatformRuntime {

    public enum FormFactor {
        DESKTOP, MOBILE
    }

    public interface NetworkStatusProvider {
        NetworkStatus currentStatus();
    }

    public enum Connection {
        UNKNOWN, OFFLINE, WIFI, MOBILE_DATA, OTHER
    }

    public interface RuntimeReadback {
        long timestampOf(int frameId);

        int frameOf(long timestampNanos);

        void advanceTo(long timestampNanos);
    }

    /**
     * Default methods let an implementation override only the sample callbacks it needs;
     * isLowPower reports false unless overridden.
     */
    public interface FrameScope {
        void onStart();
        default void onResume() {
        }
        void onVisibilityChanged(boolean minimized, boolean focused);
        default void onFrameSample(long cpuNanos, long gpuNanos, long readyNanos, long usedHeap,
                long totalHeap, long collectorCount, long collectorTimeMs) {
        }
        default void onNetworkSample(long inBytes, long outBytes, long inPackets, long outPackets,
                long statusCycleMs) {
        }
        default void onTouchSample(long touches, long gestures, long latencyCycleMs) {
        }
        boolean supportsFeature(String feature);
        void onClose();
        default boolean isLowPower() {
            return false;
        }
    }

    /** Immutable device status snapshot; an RSSI of -127 means unknown. */
    public static final class NetworkStatus {
        /**
         * getNetworkStatus returns this on desktop or when no provider is set: disconnected,
         * percent -1, unknown connection, RSSI -127, not metered.
         */
        public static final NetworkStatus UNAVAILABLE = new NetworkStatus(false, -1,
                false, Connection.UNKNOWN, -127, false);
        public final boolean contractConnected;
        public final int contractPercent;
        public final boolean contractIsRoaming;
        public final boolean contractMetered;
        public final Connection contractConnection;
        public final int capturedRssiDbm;

        public NetworkStatus(boolean connected, int signalPercent, boolean roaming,
                Connection connection, int rssiDbm, boolean meteredLink) {
            contractConnected = connected;
            // Any negative input becomes -1, meaning unknown, and values above 100 are capped, so
            // 130 becomes 100 while 0 stays 0.
            contractPercent = signalPercent < 0 ? -1 : Math.min(100, signalPercent);
            contractIsRoaming = roaming;
            contractConnection = connection == null ? Connection.UNKNOWN : connection;
            // RSSI is kept only for Wi-Fi readings strictly between -127 and 0 dBm; any other
            // connection type or out-of-range value is stored as -127, which signalBars turns into
            // zero bars.
            capturedRssiDbm = contractConnection == Connection.WIFI
                    && rssiDbm > -127 && rssiDbm < 0 ? rssiDbm : -127;
            contractMetered = meteredLink;
        }

        public static int percentOf(int rssiDbm, int maxRssiDbm) {
            // Rounds rssiDbm*100/maxRssiDbm to the nearest integer by adding half the divisor
            // before the division, in long arithmetic, then caps at 100; e.g. percentOf(45, 60)
            // gives (4500 + 30) / 60 = 75. A negative rssiDbm or a non-positive max yields -1.
            return rssiDbm < 0 || maxRssiDbm <= 0 ? -1
                    : (int) Math.min(100L, ((long) rssiDbm * 100L + maxRssiDbm / 2L) / maxRssiDbm);
        }

        public int signalBars() {
            // -127 gives 0 bars, below -75 gives 1, -75 to -66 gives 2, and -65 or higher gives 3;
            // e.g. -70 dBm yields 2 bars.
            return capturedRssiDbm == -127 ? 0 : (capturedRssiDbm < -75 ? 1
                    : (capturedRssiDbm < -65 ? 2 : 3));
        }
    }

    /** Immutable snapshot of Java's cumulative collector counters. */
    public static final class GcStats {
        public final long collectionCount;
        public final long collectionTimeMs;

        public GcStats(long collectionCount, long collectionTimeMs) {
            this.collectionCount = collectionCount;
            this.collectionTimeMs = collectionTimeMs;
        }
    }

    private static volatile FormFactor formFactor;
    private static volatile String adapterName = "auto";
    private static volatile Runnable exitHook;
    private static volatile FrameScope listener;
    private static volatile RuntimeReadback frameTimer;
    private static String runtimeName = "";
    private static volatile Supplier<GcStats> gcStatsSupplier;
    private static volatile NetworkStatusProvider networkStatusProvider;

    public static void setRuntimeInfo(String runtimeName, Supplier<GcStats> gcStatsSupplier) {
        PlatformRuntime.runtimeName = runtimeName;
        PlatformRuntime.gcStatsSupplier = gcStatsSupplier;
    }

    public static String getRuntimeName() {
        return runtimeName;
    }

    /** Returns null when no supplier is registered or the supplier fails. */
    public static GcStats getGcStats() {
        // Copying the volatile field into a local means the null check and the call use the same
        // supplier even if setRuntimeInfo replaces it concurrently.
        Supplier<GcStats> supplier = gcStatsSupplier;
        if (supplier == null) {
            return null;
        }
        try {
            return supplier.get();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void setFrameTimer(RuntimeReadback timer) {
        frameTimer = timer;
    }

    public static RuntimeReadback getFrameTimer() {
        return frameTimer;
    }

    public static synchronized void setListener(FrameScope frameListener) {
        listener = frameListener;
    }

    public static synchronized void clearListener(FrameScope owner) {
        // The identity check means a listener that was already replaced cannot clear the newer
        // registration when it shuts down.
        if (listener == owner) {
            listener = null;
        }
    }

    public static FrameScope getListener() {
        return listener;
    }

    public static FrameScope listenerFor(String feature) {
        // The volatile is read once, so supportsFeature is asked of the same listener that is
        // returned; the result is null when none is set or the feature is unsupported.
        FrameScope current = listener;
        return current != null && current.supportsFeature(feature) ? current : null;
    }

    public static void closeListener(FrameScope current) {
        // Null is accepted, so the result of listenerFor can be passed straight in; this only
        // calls onClose and leaves the registration in place, so clearListener is still needed.
        if (current != null) {
            current.onClose();
        }
    }

    public static void setNetworkStatusProvider(NetworkStatusProvider provider) {
        networkStatusProvider = provider;
    }

    public static NetworkStatus getNetworkStatus() {
        NetworkStatusProvider provider = networkStatusProvider;
        // The form factor check comes first, so desktop always gets UNAVAILABLE even when a
        // provider has been registered.
        return !isMobile() || provider == null ? NetworkStatus.UNAVAILABLE
                : provider.currentStatus();
    }

    public static String currentSeason() {
        return seasonOf(new GregorianCalendar());
    }

    public static String seasonOf(Calendar date) {
        // Calendar months are zero-based constants: January to August give "default", September
        // and October "halloween", December "winter", and November splits on its third Monday.
        final int month = date.get(Calendar.MONTH);
        if (month < Calendar.SEPTEMBER) {
            return "default";
        }
        if (month < Calendar.NOVEMBER) {
            return "halloween";
        }
        if (month > Calendar.NOVEMBER) {
            return "winter";
        }
        // E.g. when November 1 is a Wednesday, winter starts on the 20th, so November 19 is
        // "halloween" and November 20 is "winter".
        return date.get(Calendar.DAY_OF_MONTH) >= winterStartDay(date) ? "winter" : "halloween";
    }

    public static Calendar seasonBoundary(Calendar date) {
        // Built in the input's time zone and cleared so time fields are zero, giving midnight of
        // the day the next season begins: September 1, the third Monday of November, or January 1
        // of the following year.
        final GregorianCalendar boundary = new GregorianCalendar(date.getTimeZone());
        final int year = date.get(Calendar.YEAR);
        boundary.clear();
        final String season = seasonOf(date);
        if ("default".equals(season)) {
            boundary.set(year, Calendar.SEPTEMBER, 1);
        } else if ("halloween".equals(season)) {
            boundary.set(year, Calendar.NOVEMBER, winterStartDay(date));
        } else {
            boundary.set(year + 1, Calendar.JANUARY, 1);
        }
        return boundary;
    }

    /** Day of the third Monday in November. */
    private static int winterStartDay(Calendar source) {
        final GregorianCalendar rule = new GregorianCalendar(source.getTimeZone());
        rule.clear();
        rule.set(source.get(Calendar.YEAR), Calendar.NOVEMBER, 1);
        final int weekday = rule.get(Calendar.DAY_OF_WEEK);
        // Counts (MONDAY - weekday + 7) % 7 days from November 1 to the first Monday and adds 14;
        // e.g. November 1 on a Wednesday (DAY_OF_WEEK 4, MONDAY 2) gives (2 - 4 + 7) % 7 = 5, so
        // day 20, and a Monday start gives 15.
        return 15 + (Calendar.MONDAY - weekday + 7) % 7;
    }

    private PlatformRuntime() {}

    public static synchronized void setFormFactor(FormFactor value, String selectedAdapter) {
        // Null or blank adapter names are rejected and the name is stored trimmed, so after a
        // successful call getAdapterName never returns a blank value; before any call it returns
        // "auto".
        if (value == null || selectedAdapter == null || selectedAdapter.trim().isEmpty()) {
            throw new IllegalArgumentException("invalid platform adapter");
        }
        formFactor = value;
        adapterName = selectedAdapter.trim();
    }

    public static boolean isMobile() {
        FormFactor value = formFactor;
        // An explicit form factor always wins; only before setFormFactor does the libGDX
        // application type decide, with Android and iOS counting as mobile and any Throwable while
        // querying counting as desktop.
        if (value != null) return value == FormFactor.MOBILE;
        try {
            if (Gdx.app == null) return false;
            Application.ApplicationType type = Gdx.app.getType();
            return type == Application.ApplicationType.Android || type == Application.ApplicationType.iOS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isDesktop() {
        return !isMobile();
    }

    public static String getAdapterName() {
        return adapterName;
    }

    public static synchronized void setExitHook(Runnable hook) {
        exitHook = hook;
    }

    public static void exit() {
        // A hook that completes normally replaces the default exit; one that throws falls through
        // to Gdx.app.exit, or to System.exit(0) when no libGDX application exists.
        Runnable hook = exitHook;
        if (hook != null) {
            try {
                hook.run();
                return;
            } catch (Throwable ignored) {
                // Fall back to the default exit if the hook fails.
            }
        }
        if (Gdx.app == null) {
            System.exit(0);
        } else {
            Gdx.app.exit();
        }
    }
}
