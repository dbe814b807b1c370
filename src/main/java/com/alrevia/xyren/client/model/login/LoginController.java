/*
 * Drives the client's account sign-in: it restores a saved session or runs a pairing-code flow,
 * then loads and edits the account's character list and hands out login tickets. Network calls run
 * on a single background executor, with a small separate pool for appearance lookups. Their
 * results come back as tasks queued for poll(), which the client calls repeatedly and which also
 * starts pairing polls, saved-session refreshes and timed retries. A generation counter ties every
 * background task to the attempt that started it: startSignIn, resetToSignIn and clearSession bump
 * it, and any result whose captured generation no longer matches is dropped. countLock makes the
 * generation bump, the active session and credential-store clears change together, and snapshot()
 * gives a copied view of the state for display.
 */
package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.login.appearance.CharacterAppearance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class LoginController {
    /**
     * Backoff bounds for scheduleRetry: the first retry waits 5000 ms, each later one doubles, and
     * none waits more than 30000 ms.
     */
    private static final long retryMinMillis = 5000L;
    private static final long retryMaxMillis = 30000L;

    private final ClientAccountApi accountApi;
    private final SecureStore credentialStore;
    /**
     * Passed to credential-store reads and writes and to the pairing calls.
     */
    private final UUID sessionId;
    private final Listener listener;
    /**
     * Millisecond time source; the package-private constructor lets another one be supplied in
     * place of the system clock.
     */
    private final LongSupplier clock;

    // Network calls run off the client thread and report back through
    // mainThreadTasks, which poll() drains.
    private final ScheduledExecutorService loginExecutor = Executors.newSingleThreadScheduledExecutor(r ->
            new Thread(r, "xyren-account-login") {
                {
                    // Daemon, so a pending network call never keeps the JVM from exiting.
                    setDaemon(true);
                }
            });
    /**
     * Appearance lookups get their own single thread so they never wait behind sign-in calls; with
     * core and maximum size 1 and a 12-slot queue, a further task while the queue is full is
     * rejected, which requestAccountHead handles.
     */
    private final ThreadPoolExecutor headExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(12),
            runnable -> {
                Thread thread = new Thread(runnable, "xyren-account-heads");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Account ids whose appearance was already requested for the current list; it stops duplicate
     * requests and is cleared when a new list arrives or the session is cleared.
     */
    private final Set<Long> pendingHeadIds = ConcurrentHashMap.newKeySet();
    // Work handed back from background threads; run by poll().
    private final Queue<Runnable> mainThreadTasks = new ConcurrentLinkedQueue<>();
    /**
     * Normalized character name to the attemptId of the last ticket stored for it, sent back with
     * the next ticket request for that name.
     */
    private final Map<String, String> pendingTokens = new ConcurrentHashMap<>();
    // Guards generation together with the active session and the credential store.
    private final Object countLock = new Object();

    /**
     * Read by other threads without locking, hence volatile; apart from the constructor, writes
     * come from the synchronized methods and from tasks that poll() runs.
     */
    public volatile State state = State.SIGN_IN;
    public volatile List<ClientAccountApi.Account> accounts = Collections.emptyList();
    /**
     * True while a sign-in step is in flight; poll() and startSignIn start nothing new until a
     * callback clears it.
     */
    public volatile boolean busy;
    public volatile boolean sessionPersisted;
    /**
     * Every background task captures this and discards its result if it has changed; it is only
     * incremented under countLock.
     */
    private volatile long generation;
    public volatile String statusMessage = "";

    private volatile ClientAccountApi.Session activeSession;
    private volatile ClientAccountApi.LoginTicket lastAuthResult;
    /**
     * The non-volatile fields below are used only from synchronized methods and from tasks run
     * inside poll().
     */
    private ClientAccountApi.PairingCode pendingPairing;
    private ClientAccountApi.Session restorableSession;
    /**
     * Earliest clock time for poll()'s next pairing poll, saved-session refresh or character
     * retry.
     */
    private long nextActionAt;
    /**
     * Earliest time for another refresh of an expired active session.
     */
    private long nextRefreshAt;
    /**
     * Consecutive retries; sets the backoff exponent and is reset by clearRetry.
     */
    private int failureCount;
    private boolean charactersRetryable;
    private boolean charactersLoaded;
    /**
     * Set when refreshCharacters is called during a load, so one more load follows once the
     * current one succeeds.
     */
    private boolean refetchRequested;
    private boolean charactersLoading;
    /**
     * Accounts whose favorite toggle is in flight; a second toggle of the same id is ignored until
     * the first completes.
     */
    private final Set<Long> busyAccountIds = new HashSet<>();
    /**
     * Message last set by scheduleRetry, so clearRetry blanks the status only if it still shows
     * that message.
     */
    private String retryMessage = "";

    public LoginController(ClientAccountApi accountApi, SecureStore credentialStore, UUID sessionId, Listener listener) {
        this(accountApi, credentialStore, sessionId, listener, System::currentTimeMillis);
    }

    LoginController(ClientAccountApi accountApi, SecureStore credentialStore, UUID sessionId,
                    Listener listener, LongSupplier clock) {
        this.accountApi = accountApi;
        this.credentialStore = credentialStore;
        this.sessionId = sessionId;
        this.listener = listener;
        this.clock = clock;

        // Keeps poll() and startSignIn from starting anything until the saved session has been
        // read.
        busy = true;
        // Captured before any bump; if resetToSignIn or clearSession runs first, the restored
        // session is ignored.
        final long restoreGeneration = generation;
        loginExecutor.execute(() -> {
            // Read any saved session off the calling thread.
            SessionStorage.load();
            // A non-null result moves the state to RESTORING, so the next poll() refreshes it
            // through refreshSessionNow.
            ClientAccountApi.Session restored = credentialStore.read(sessionId);
            runIfCurrent(restoreGeneration, () -> {
                busy = false;
                if (restored != null) {
                    sessionPersisted = true;
                    restorableSession = restored;
                    state = State.RESTORING;
                }
            });
        });
    }

    /**
     * The generation is compared when poll() runs the task, not when it is queued, so a bump in
     * between still drops the result.
     */
    private void runIfCurrent(long taskGeneration, Runnable task) {
        mainThreadTasks.add(() -> {
            if (taskGeneration == generation) {
                task.run();
            }
        });
    }

    /**
     * Drains queued results first so the checks below see their changes; with autoAdvance true it
     * only drains and checks pairing expiry, starting no new network work.
     */
    public synchronized void poll(boolean autoAdvance) {
        Runnable mainThreadTask;
        while ((mainThreadTask = mainThreadTasks.poll()) != null) {
            mainThreadTask.run();
        }

        long nowMillis = clock.getAsLong();

        // Refresh the session once it has reached its expiry, at most once a minute.
        if (!autoAdvance && !busy && activeSession != null
                && activeSession.getExpiresAt() <= nowMillis / 1000 && nowMillis >= nextRefreshAt) {
            nextRefreshAt = nowMillis + TimeUnit.MINUTES.toMillis(1);
            scheduleSessionCheck(0L);
        }

        // An expired code resets to SIGN_IN even while a poll is in flight; the generation bump in
        // resetToSignIn then drops that poll's result.
        if (pendingPairing != null && nowMillis >= pendingPairing.expiresAtMillis) {
            resetToSignIn();
            statusMessage = "Sign-in expired. Start again.";
            return;
        }
        // nextActionAt holds back both retries after failures and the pairing poll interval.
        if (autoAdvance || busy || nowMillis < nextActionAt) {
            return;
        }

        // A pending saved session takes priority over the branches below.
        if (state == State.RESTORING && restorableSession != null) {
            refreshSessionNow();
            return;
        }

        // Character loads retry here only after a retryable failure and once the backoff in
        // nextActionAt has passed.
        if (state == State.ACCOUNTS && charactersRetryable && !charactersLoading) {
            refreshCharacters();
        } else if (state == State.PAIRING && pendingPairing != null) {
            busy = true;
            long attemptGeneration = generation;
            ClientAccountApi.PairingCode pairing = pendingPairing;
            loginExecutor.execute(() -> {
                try {
                    ClientAccountApi.Session session = accountApi.pollPairing(pairing, sessionId);
                    mainThreadTasks.add(() -> {
                        if (attemptGeneration != generation) {
                            if (session != null) {
                                revokeRemote(session, false); // attempt was abandoned; don't keep the session
                            }
                            return;
                        }
                        busy = false;
                        clearRetry();
                        // A null session leaves the state as PAIRING, and the next poll waits
                        // pollIntervalMillis.
                        nextActionAt = clock.getAsLong() + pairing.pollIntervalMillis;
                        if (session != null) {
                            onSignedIn(session);
                        }
                    });
                } catch (IOException e) {
                    runIfCurrent(attemptGeneration, () -> {
                        busy = false;
                        // Network and server-side failures back off and poll again; anything else,
                        // including a PairingException, abandons the pairing.
                        if (isRetryable(e)) {
                            scheduleRetry("Connection interrupted. Retrying sign-in...");
                        } else {
                            resetToSignIn();
                            statusMessage = messageFor(e);
                        }
                    });
                }
            });
        }
    }

    /**
     * Trades restorableSession for a fresh one; only 401 and 403 discard the saved sign-in, while
     * any other failure keeps RESTORING and retries after backoff.
     */
    private void refreshSessionNow() {
        busy = true;
        long attemptGeneration = generation;
        ClientAccountApi.Session stored = restorableSession;
        loginExecutor.execute(() -> {
            try {
                ClientAccountApi.Session refreshed = accountApi.refreshSession(stored);
                runIfCurrent(attemptGeneration, () -> {
                    busy = false;
                    onSignedIn(refreshed);
                });
            } catch (IOException e) {
                runIfCurrent(attemptGeneration, () -> {
                    busy = false;
                    if (isAuthError(e)) {
                        clearSession();
                        statusMessage = messageFor(e);
                    } else {
                        scheduleRetry("Connection interrupted. Retrying saved sign-in...");
                    }
                });
            }
        });
    }

    private void scheduleRetry(String message) {
        // failureCount is read and then incremented: counts 0, 1 and 2 give 5000, 10000 and 20000
        // ms, and 3 gives 40000, capped to 30000; the shift stops at 3, so larger counts also give
        // 30000.
        long delay = Math.min(retryMaxMillis, retryMinMillis << Math.min(failureCount++, 3));
        nextActionAt = clock.getAsLong() + delay;
        retryMessage = message;
        statusMessage = message;
    }

    private void clearRetry() {
        failureCount = 0;
        // A different status, such as an error set later, is left in place.
        if (statusMessage.equals(retryMessage)) {
            statusMessage = "";
        }
        retryMessage = "";
    }

    /**
     * PairingException is tested first so it is never retried; plain IOExceptions count as
     * connection trouble, and API errors retry only on 408, 429 or any 5xx.
     */
    private static boolean isRetryable(IOException error) {
        if (error instanceof ClientAccountApi.PairingException) return false;
        if (!(error instanceof ClientAccountApi.ApiException)) return true;
        int status = ((ClientAccountApi.ApiException) error).status;
        return status == 408 || status == 429 || status >= 500;
    }

    private static boolean isAuthError(IOException error) {
        if (!(error instanceof ClientAccountApi.ApiException)) return false;
        int status = ((ClientAccountApi.ApiException) error).status;
        return status == 401 || status == 403;
    }

    /**
     * Non-API errors get a fixed connection message rather than the exception text.
     */
    private static String messageFor(IOException error) {
        if (error instanceof ClientAccountApi.ApiException) return error.getMessage();
        if (error instanceof ClientAccountApi.PairingException) return error.getMessage();
        return "Connection interrupted. Check your connection and try again.";
    }

    /**
     * Ignored while busy or outside SIGN_IN; the generation bump makes the results of any earlier
     * attempt stale.
     */
    public synchronized void startSignIn() {
        if (busy || state != State.SIGN_IN) {
            return;
        }
        busy = true;
        statusMessage = "";
        clearRetry();
        final long attemptGeneration;
        synchronized (countLock) {
            attemptGeneration = ++generation;
        }
        loginExecutor.execute(() -> {
            try {
                ClientAccountApi.PairingCode pairing = accountApi.initiatePairing(sessionId);
                runIfCurrent(attemptGeneration, () -> {
                    pendingPairing = pairing;
                    state = State.PAIRING;
                    busy = false;
                    nextActionAt = clock.getAsLong() + pairing.pollIntervalMillis;
                    // The first pairing poll waits one interval after the code is shown.
                    listener.showPairingCode(pairing.verificationUri);
                });
            } catch (IOException e) {
                runIfCurrent(attemptGeneration, () -> {
                    busy = false;
                    statusMessage = messageFor(e);
                });
            }
        });
    }

    /**
     * Runs from tasks inside poll(); it makes the session active for the client, marks characters
     * unloaded and starts a list load, while storing or clearing the credentials happens on
     * loginExecutor with the generation captured here.
     */
    private void onSignedIn(ClientAccountApi.Session session) {
        activeSession = session;
        Client.setAccountSession(accountApi, session);
        restorableSession = null;
        pendingPairing = null;
        state = State.ACCOUNTS;
        statusMessage = "";
        clearRetry();
        charactersLoaded = false;
        long signInGeneration = generation;
        boolean persistSession = sessionPersisted;
        // The store stamp is taken now, before the executor runs, and passed with the session to
        // write.
        long persistAt = credentialStore.writeStamp();
        loginExecutor.execute(() -> {
            if (persistSession) {
                persistSession(session, signInGeneration, persistAt);
            } else {
                // Not persisting: drop what the store holds, unless a newer attempt took over.
                synchronized (countLock) {
                    // countLock keeps this check and clear from interleaving with clearSession or
                    // another generation bump.
                    if (signInGeneration == generation) {
                        credentialStore.clear();
                    }
                }
            }
        });
        refreshCharacters();
    }

    /**
     * Runs on loginExecutor; a failed write turns off persistence for this session and tells the
     * user, unless the attempt has since been replaced.
     */
    private void persistSession(ClientAccountApi.Session session, long persistGeneration, long persistAt) {
        if (persistGeneration != generation) {
            return;
        }
        if (!credentialStore.write(session, sessionId, persistAt)) {
            runIfCurrent(persistGeneration, () -> {
                sessionPersisted = false;
                statusMessage = "Secure storage unavailable. Sign-in lasts for this client session.";
            });
        }
    }

    /**
     * Called from the session-check task and from requestAuthToken's caller, so it can run on
     * either thread.
     */
    private void updateExpiry(ClientAccountApi.Session session, long expiresAt, long updateGeneration) {
        // Check, apply and read the store stamp in one step under countLock.
        long persistAt;
        synchronized (countLock) {
            // Only a strictly later expiry for the still-active session of the same attempt is
            // applied; e.g. 1000 to 1200 is taken, 1000 to 1000 or 900 is ignored.
            if (updateGeneration != generation || activeSession != session || expiresAt <= session.getExpiresAt()) {
                return;
            }
            session.setExpiresAt(expiresAt);
            if (!sessionPersisted) {
                return;
            }
            persistAt = credentialStore.writeStamp();
        }
        // The write happens outside countLock on loginExecutor, where persistSession checks the
        // generation again.
        loginExecutor.execute(() -> persistSession(session, updateGeneration, persistAt));
    }

    /**
     * Captures the active session now; the task does nothing if that session was replaced or the
     * generation changed before the delay ran out.
     */
    private void scheduleSessionCheck(long delayMillis) {
        ClientAccountApi.Session checkedSession = activeSession;
        if (checkedSession == null) {
            return;
        }
        long checkGeneration = generation;
        loginExecutor.schedule(() -> {
            if (checkGeneration != generation || activeSession != checkedSession) {
                return;
            }
            try {
                ClientAccountApi.Session refreshed = accountApi.refreshSession(checkedSession);
                updateExpiry(checkedSession, refreshed.getExpiresAt(), checkGeneration);
            } catch (IOException error) {
                // Only 401 or 403 end the session; other failures leave it as it is.
                if (isAuthError(error)) {
                    failWith(checkGeneration, error);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * At most one load runs at a time; calls during a load are folded into a single reload after
     * it succeeds.
     */
    public synchronized void refreshCharacters() {
        ClientAccountApi.Session session = activeSession;
        if (session == null) {
            return;
        }
        if (charactersLoading) {
            refetchRequested = true;
            return;
        }
        charactersLoading = true;
        long loadGeneration = generation;
        loginExecutor.execute(() -> {
            try {
                List<ClientAccountApi.Account> loadedAccounts = accountApi.listAccounts(session);
                runIfCurrent(loadGeneration, () -> {
                    // Copied and wrapped read-only, so later changes to the returned list don't
                    // reach readers of accounts.
                    accounts = Collections.unmodifiableList(new ArrayList<>(loadedAccounts));
                    // Heads may be requested again for the new list.
                    pendingHeadIds.clear();
                    charactersLoading = false;
                    charactersLoaded = true;
                    charactersRetryable = false;
                    clearRetry();
                    if (refetchRequested) {
                        refetchRequested = false;
                        refreshCharacters();
                    }
                });
            } catch (IOException e) {
                runIfCurrent(loadGeneration, () -> {
                    charactersLoading = false;
                    // A pending reload is dropped on failure; a retryable failure is retried by
                    // poll() instead.
                    refetchRequested = false;
                    charactersRetryable = isRetryable(e);
                    if (charactersRetryable) {
                        scheduleRetry("Connection interrupted. Retrying your characters...");
                    } else {
                        if (isAuthError(e)) {
                            clearSession();
                        }
                        statusMessage = messageFor(e);
                    }
                });
            }
        });
    }

    /**
     * Not synchronized: it only reads volatile fields and the concurrent id set, so any thread can
     * call it.
     */
    public void requestAccountHead(ClientAccountApi.Account requestedAccount) {
        ClientAccountApi.Session inspectedSession = activeSession;
        // add returns false for an id already requested, so each account is fetched at most once
        // per list.
        if (inspectedSession == null || !pendingHeadIds.add(requestedAccount.id)) {
            return;
        }
        long headGeneration = generation;
        try {
            headExecutor.execute(() -> {
                // Checked both before the fetch and before storing the result, so a sign-out in
                // between discards it.
                if (headGeneration != generation) {
                    return; // stale after sign-out/sign-in
                }
                try {
                    CharacterAppearance skin = accountApi.fetchAppearance(inspectedSession, requestedAccount);
                    if (headGeneration == generation) {
                        SessionStorage.addAppearance(skin);
                    }
                } catch (IOException ignored) {
                    // heads are optional
                }
            });
        } catch (RejectedExecutionException e) {
            // Frees the id so a later call can queue it again.
            pendingHeadIds.remove(requestedAccount.id);
        }
    }

    /**
     * Looks the account up by id in the current list, so the toggle uses its latest favorite flag.
     */
    public synchronized void toggleAccount(ClientAccountApi.Account requestedAccount) {
        ClientAccountApi.Account latest = findAccount(requestedAccount.id);
        if (activeSession == null || latest == null || !busyAccountIds.add(requestedAccount.id)) {
            return;
        }
        long toggleGeneration = generation;
        ClientAccountApi.Session inspectedSession = activeSession;
        loginExecutor.execute(() -> {
            try {
                accountApi.toggleFavorite(inspectedSession, latest);
                runIfCurrent(toggleGeneration, () -> {
                    List<ClientAccountApi.Account> updated = new ArrayList<>();
                    for (ClientAccountApi.Account account : accounts) {
                        // Sets the flag to the opposite of the value captured when the toggle was
                        // requested.
                        updated.add(account.id == latest.id
                                ? new ClientAccountApi.Account(account.id, account.username, !latest.favorite, account.lastPlayedAt)
                                : account);
                    }
                    // Collections.sort is stable, so favorites move to the front and each group
                    // keeps its order; refreshCharacters then reloads the list.
                    Collections.sort(updated, (a, b) -> Boolean.compare(b.favorite, a.favorite));
                    accounts = Collections.unmodifiableList(updated);
                    busyAccountIds.remove(requestedAccount.id);
                    refreshCharacters();
                });
            } catch (IOException e) {
                runIfCurrent(toggleGeneration, () -> {
                    busyAccountIds.remove(requestedAccount.id);
                    if (isAuthError(e)) {
                        clearSession();
                    }
                    statusMessage = messageFor(e);
                });
            }
        });
    }

    /**
     * Linear scan of the current list; null when the id is absent.
     */
    private ClientAccountApi.Account findAccount(long id) {
        for (ClientAccountApi.Account account : accounts) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /**
     * Reports a background failure through poll(); only auth errors clear the session.
     */
    private void failWith(long taskGeneration, IOException error) {
        runIfCurrent(taskGeneration, () -> {
            busy = false;
            if (isAuthError(error)) {
                clearSession();
            }
            statusMessage = messageFor(error);
        });
    }

    public synchronized void openAccountWebsite(ClientAccountApi.Account requestedAccount) {
        ClientAccountApi.Account account = findAccount(requestedAccount.id);
        // Only with a session, nothing in flight and the account still in the current list.
        if (activeSession != null && !busy && account != null) {
            listener.openPage(account.username, "$web$");
        }
    }

    public synchronized void openLink(String request, String payload) {
        // Passes both values to the listener unchanged, under the same signed-in, not-busy rule.
        if (activeSession != null && !busy) {
            listener.openPage(request, payload);
        }
    }

    // Blocks on the network; call it off the client thread.
    public ClientAccountApi.LoginTicket requestAuthToken(String characterName, int authVersion) throws IOException {
        // Generation and session are read before the call and compared after it, so a sign-out or
        // new attempt during the request turns the ticket into a canceled error.
        ClientAccountApi.Session inspectedSession = activeSession;
        long requestGeneration = generation;
        if (inspectedSession == null) {
            throw new IOException("Sign in to your Xyren account again.");
        }
        String key = normalizeKey(characterName);
        try {
            ClientAccountApi.LoginTicket result = accountApi.requestLoginTicket(
                    inspectedSession, key, authVersion, pendingTokens.get(key));
            if (requestGeneration != generation || activeSession != inspectedSession) {
                throw new IOException("Sign-in canceled.");
            }
            // The ticket's idleExpiresAt extends the session expiry when it is later.
            updateExpiry(inspectedSession, result.idleExpiresAt, requestGeneration);
            lastAuthResult = result;
            return result;
        } catch (ClientAccountApi.ApiException error) {
            // A 409 drops the stored attemptId so the next request sends none; IOExceptions that
            // are not ApiExceptions pass through untouched.
            if (error.status == 409) {
                pendingTokens.remove(key);
            }
            if (isAuthError(error)) {
                failWith(requestGeneration, error);
            }
            throw error;
        }
    }

    /**
     * Keys the attemptId of the last ticket under the normalized name; nothing happens if no
     * ticket was issued or it was forgotten.
     */
    public void storeToken(String characterName) {
        ClientAccountApi.LoginTicket serverAck = lastAuthResult;
        if (serverAck != null) {
            pendingTokens.put(normalizeKey(characterName), serverAck.attemptId);
        }
    }

    public void onLoginSucceeded(String characterName) {
        storeToken(characterName);
        // The state change waits for the next poll() and is dropped if the generation changes
        // first, while the session check is scheduled right away.
        runIfCurrent(generation, () -> {
            state = State.ACCOUNTS;
            statusMessage = "";
        });
        scheduleSessionCheck(0L);
    }

    public void scheduleRefresh() {
        // Same check as onLoginSucceeded, six seconds later.
        scheduleSessionCheck(6_000L);
    }

    public void forgetToken(String characterName) {
        pendingTokens.remove(normalizeKey(characterName));
        // Also clears the last ticket, so a following storeToken stores nothing.
        lastAuthResult = null;
    }

    /**
     * Abandons an in-flight pairing or saved-session refresh without touching activeSession or the
     * credential store.
     */
    public synchronized void resetToSignIn() {
        synchronized (countLock) {
            generation++;
        }
        pendingPairing = null;
        busy = false;
        state = State.SIGN_IN;
        statusMessage = "";
        clearRetry();
    }

    public synchronized void copyPairingCode() {
        if (pendingPairing != null) {
            listener.showPairingCode(pendingPairing.verificationUri);
        }
    }

    /**
     * userCode must have at least four characters; e.g. ABCD1234 becomes ABCD 1234.
     */
    public synchronized String formattedPairingCode() {
        return pendingPairing == null
                ? ""
                : pendingPairing.userCode.substring(0, 4) + " " + pendingPairing.userCode.substring(4);
    }

    public synchronized String getAccountLabel() {
        return activeSession == null ? "" : activeSession.userName;
    }

    public boolean isSignedIn() {
        return activeSession != null;
    }

    /**
     * Expiry is in seconds and the clock in milliseconds; e.g. expiry 1000 at 995500 ms gives 5,
     * and a past expiry gives 0.
     */
    public synchronized long getSecondsUntilExpiry() {
        return activeSession == null
                ? 0L
                : Math.max(0L, activeSession.getExpiresAt() - clock.getAsLong() / 1000);
    }

    /**
     * Before the first load the text follows loading and retry state; after it, the text only
     * tells an empty list from a non-empty one.
     */
    public synchronized String getCharactersStatusText() {
        if (!charactersLoaded) {
            return charactersLoading
                    ? "Gathering your characters..."
                    : (charactersRetryable ? "Waiting for connection..." : "Characters unavailable. Use Refresh.");
        }
        return accounts.isEmpty() ? "No linked characters yet." : "No matching characters.";
    }

    public synchronized void signOut() {
        // Revokes the active session or, if none, the saved one not yet restored; the deadline is
        // 1.5 s ahead on System.nanoTime.
        ClientAccountApi.Session toRevoke = activeSession == null ? restorableSession : activeSession;
        long deadline = System.nanoTime() + 1_500_000_000L;
        ClientAccountApi.LogSession logSession = Client.beginLogSession(deadline);
        // Cleared before revokeRemote captures the generation, so a revocation failure message
        // still shows after the sign-out.
        clearSession();
        if (toRevoke != null) {
            revokeRemote(toRevoke, true, logSession, deadline);
        } else if (logSession != null) {
            // With nothing to revoke, the log session is closed at once.
            logSession.close();
        }
    }

    private void revokeRemote(ClientAccountApi.Session session, boolean reportProblems) {
        revokeRemote(session, reportProblems, null, 0L);
    }

    /**
     * deadline is used only with a non-null logSession, which is closed on loginExecutor before
     * endSession is sent.
     */
    private void revokeRemote(ClientAccountApi.Session session, boolean reportProblems,
                              ClientAccountApi.LogSession logSession, long deadline) {
        long remoteGeneration = generation;
        loginExecutor.execute(() -> {
            if (logSession != null) {
                logSession.closeByDeadline(deadline, false);
            }
            try {
                accountApi.endSession(session);
            } catch (IOException ignored) {
                if (reportProblems) {
                    runIfCurrent(remoteGeneration,
                            () -> statusMessage = "Signed out here. Website revocation could not be confirmed.");
                }
            }
        });
    }

    /**
     * Generation bump, session removal and store clear happen together under countLock, so store
     * clears and stamp reads that check the generation under the same lock cannot slip in between.
     */
    private void clearSession() {
        synchronized (countLock) {
            generation++;
            activeSession = null;
            Client.clearAccountSession();
            restorableSession = null;
            credentialStore.clear();
        }
        lastAuthResult = null;
        pendingTokens.clear();
        pendingPairing = null;
        accounts = Collections.emptyList();
        // Drop queued head requests; one already running is stopped by its generation check.
        headExecutor.getQueue().clear();
        pendingHeadIds.clear();
        charactersRetryable = false;
        charactersLoading = false;
        refetchRequested = false;
        busyAccountIds.clear();
        charactersLoaded = false;
        // Zeroed timers let the next poll() act immediately.
        nextActionAt = 0L;
        nextRefreshAt = 0L;
        busy = false;
        sessionPersisted = false;
        state = State.SIGN_IN;
        statusMessage = "";
        clearRetry();
    }

    /**
     * Synchronized so the values match one moment; busyAccountIds is copied here and the account
     * list in the Snapshot constructor.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(state, generation, accounts, busy, sessionPersisted,
                charactersLoading, charactersLoaded, new HashSet<>(busyAccountIds),
                statusMessage,
                getAccountLabel(), formattedPairingCode(), getCharactersStatusText());
    }

    // Key under which a character's token is kept.
    private static String normalizeKey(String objectId) {
        // E.g. " Dark-Knight Two " becomes "dark_knight_two"; Locale.ROOT keeps lowercasing the
        // same under every system locale.
        return objectId.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Called from synchronized methods and from tasks run inside poll().
     */
    public interface Listener {
        void showPairingCode(String verificationUri);
        void openPage(String objectId, String page);
    }

    /**
     * poll() acts on RESTORING, PAIRING and ACCOUNTS; SIGN_IN waits for startSignIn.
     */
    public enum State { SIGN_IN, RESTORING, PAIRING, ACCOUNTS, OTHER }

    /**
     * Copy of the controller's display state; its list and set are read-only.
     */
    public static final class Snapshot {
        public final State state;
        public final long generation;
        public final List<ClientAccountApi.Account> accounts;
        public final boolean busy;
        public final boolean sessionPersisted;
        public final boolean charactersLoading;
        public final boolean charactersLoaded;
        public final Set<Long> busyAccountIds;
        public final String statusMessage;
        public final String accountLabel;
        public final String pairingCode;
        public final String charactersStatus;

        Snapshot(State state, long generation, List<ClientAccountApi.Account> accounts, boolean busy,
                 boolean sessionPersisted, boolean charactersLoading, boolean charactersLoaded,
                 Set<Long> busyAccountIds,
                 String statusMessage, String accountLabel, String pairingCode,
                 String charactersStatus) {
            this.state = state;
            this.generation = generation;
            this.accounts = Collections.unmodifiableList(new ArrayList<>(accounts));
            this.busy = busy;
            this.sessionPersisted = sessionPersisted;
            this.charactersLoading = charactersLoading;
            this.charactersLoaded = charactersLoaded;
            this.busyAccountIds = Collections.unmodifiableSet(busyAccountIds);
            this.statusMessage = statusMessage;
            this.accountLabel = accountLabel;
            this.pairingCode = pairingCode;
            this.charactersStatus = charactersStatus;
        }
    }
}
