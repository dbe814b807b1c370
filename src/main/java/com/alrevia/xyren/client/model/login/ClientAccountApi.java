/*
 * Talks to a remote account service over HTTP with JSON bodies: it pairs an installation through a
 * device code, keeps a bearer-token session, lists characters and fetches their appearance, and
 * obtains per-character login tickets. Every call goes through request, which sends the body,
 * accepts only status 200 and parses a size-capped JSON reply; the public methods then check the
 * fields they need and wrap them in immutable value types. The nested LogSession runs one
 * background worker that uploads console lines, crashes, performance samples and persisted error
 * batches. That worker places itself in a thread-local, so request gives calls on log paths short
 * timeouts, deadline caps and cancellation. Error entries are first written to a static on-disk
 * journal shared by all sessions, then uploaded as sealed batches and deleted only after a
 * matching acknowledgement.
 */
package com.alrevia.xyren.client.model.login;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.WebEndpoints;
import com.alrevia.xyren.client.model.login.appearance.CharacterAppearance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * All instances are independent except for the static state in LogSession; the only per-instance
 * state is the thread-local that marks the log worker's thread.
 */
public class ClientAccountApi {
   /**
    * Upper bound in seconds on how far past the current epoch second a server deadline may lie;
    * isValidDeadline adds it to the current time.
    */
   private static final long MAX_DEADLINE_SECONDS = 604830L;
   private static final String API_BASE_PATH = "/api/client-auth/";
   /**
    * Set only by LogSession.run on its worker thread and removed in that method's finally block,
    * so request finds a log session only for log calls made from that worker; every other thread
    * sees null.
    */
   private final ThreadLocal<ClientAccountApi.LogSession> activeLogSession = new ThreadLocal<>();

   /**
    * The PairingCode constructor checks the reply and throws IOException when any field is
    * malformed, so a returned code always has a usable device code and verification URI.
    */
   public ClientAccountApi.PairingCode initiatePairing(UUID installationId) throws IOException {
      JsonValue body = new JsonValue(JsonValue.ValueType.object);
      addString(body, "installation_id", installationId.toString());
      return new ClientAccountApi.PairingCode(this.request("POST", "pair/initiate", null, body));
   }

   /**
    * Returns null while the status is pending, so the caller keeps polling at
    * code.pollIntervalMillis. "approved" yields a Session, "denied" or "expired" throws
    * PairingException, and any other status throws a plain IOException.
    */
   public ClientAccountApi.Session pollPairing(ClientAccountApi.PairingCode code, UUID installationId) throws IOException {
      JsonValue body = new JsonValue(JsonValue.ValueType.object);
      addString(body, "device_code", code.deviceCode);
      addString(body, "installation_id", installationId.toString());
      JsonValue response = this.request("POST", "pair/poll", null, body);
      String status = requireString(response, "status");
      if ("pending".equals(status)) {
         return null;
      }

      if (!"denied".equals(status) && !"expired".equals(status)) {
         if (!"approved".equals(status)) {
            throw new IOException("Invalid account service response");
         }

         // The bearer token comes from this poll reply and is handed to parseSession, which builds
         // the Session around it.
         return this.parseSession(response, requireString(response, "token"));
      }

      // Only denied or expired reach this point; the flag picks which of the two user-facing
      // messages the exception carries.
      throw new ClientAccountApi.PairingException("denied".equals(status));
   }

   /**
    * Keeps the existing token and rebuilds the Session from the server's view, which refreshes the
    * deadline. The result is rejected unless the session id and user id are unchanged, so a reply
    * that describes another session can never replace this one.
    */
   public ClientAccountApi.Session refreshSession(ClientAccountApi.Session session) throws IOException {
      ClientAccountApi.Session refreshed = this.parseSession(this.request("GET", "session", session.token, null), session.token);
      if (session.sessionId.equals(refreshed.sessionId) && session.userId == refreshed.userId) {
         return refreshed;
      }

      throw new IOException("Invalid account service session");
   }

   /**
    * Any status other than 200 comes back as ApiException, and the reply body is discarded.
    */
   public void endSession(ClientAccountApi.Session session) throws IOException {
      this.request("DELETE", "session", session.token, null);
   }

   /**
    * Each element is checked by the Account constructor. A bad id or username throws
    * IllegalArgumentException, not IOException. A JSON null last_played_at becomes a Java null,
    * and any other value must be a string.
    */
   public List<ClientAccountApi.Account> listAccounts(ClientAccountApi.Session session) throws IOException {
      List<ClientAccountApi.Account> accounts = new ArrayList<>();

      for (JsonValue account : this.request("GET", "accounts", session.token, null).get("accounts")) {
         accounts.add(
            new ClientAccountApi.Account(
               account.get("id").asLong(),
               requireString(account, "username"),
               account.get("favorite").asBoolean(),
               account.get("last_played_at").isNull() ? null : requireString(account, "last_played_at")
            )
         );
      }

      return Collections.unmodifiableList(accounts);
   }

   /**
    * Sends the opposite of the caller's current flag. The Account fields are final, so the local
    * object keeps its old value and the caller must list the accounts again to see the change.
    */
   public void toggleFavorite(ClientAccountApi.Session session, ClientAccountApi.Account account) throws IOException {
      JsonValue body = new JsonValue(JsonValue.ValueType.object);
      addBoolean(body, "favorite", !account.favorite);
      this.request("PUT", "accounts/" + account.id + "/favorite", session.token, body);
   }

   /**
    * The appearance array may hold at most 16 values and the colour array at most 5, or
    * readIntArray throws; the third constructor argument is always -1 here.
    */
   public CharacterAppearance fetchAppearance(ClientAccountApi.Session session, ClientAccountApi.Account account) throws IOException {
      JsonValue response = this.request("GET", "accounts/" + account.id + "/appearance", session.token, null);
      return new CharacterAppearance(
         account.username, response.get("gender").asInt(), -1, readIntArray(response.get("appearance"), 16), readIntArray(response.get("colors"), 5)
      );
   }

   /**
    * worldId is widened to a JSON long. resume_attempt_id is sent only when the caller passes a
    * non-null id, and the reply is checked by the LoginTicket constructor.
    */
   public ClientAccountApi.LoginTicket requestLoginTicket(ClientAccountApi.Session session, String gameUsername, int worldId, String resumeAttemptId) throws IOException {
      JsonValue body = new JsonValue(JsonValue.ValueType.object);
      addString(body, "game_username", gameUsername);
      addLong(body, "world_id", worldId);
      if (resumeAttemptId != null) {
         addString(body, "resume_attempt_id", resumeAttemptId);
      }

      return new ClientAccountApi.LoginTicket(this.request("POST", "login-ticket", session.token, body));
   }

   /**
    * Uses idle_expires_at when the reply has it and falls back to expires_at otherwise. For
    * example, idle at now+3600 and expires at now+86400 gives a Session that expires at now+3600.
    * Runtime failures are turned into IOException, such as a missing user object, a non-UUID
    * session id or the Session constructor's IllegalArgumentException, so callers only handle one
    * exception type.
    */
   private ClientAccountApi.Session parseSession(JsonValue response, String token) throws IOException {
      try {
         JsonValue user = response.get("user");
         JsonValue idle = response.get("idle_expires_at");
         return new ClientAccountApi.Session(
            token, requireString(response, "session_id"), requireString(user, "name"), user.get("id").asLong(),
            parseDeadline(idle == null ? response.get("expires_at") : idle)
         );
      } catch (RuntimeException e) {
         throw new IOException("Invalid account service response", e);
      }
   }

   // Accepts epoch-second deadlines no further ahead than the allowed window
   static boolean isValidDeadline(long epochSeconds) {
      // The value must be strictly positive and no later than now plus the window. For example, at
      // epoch second 1,000,000 the latest accepted deadline is 1,604,830.
      return epochSeconds > 0L && epochSeconds <= System.currentTimeMillis() / 1000L + MAX_DEADLINE_SECONDS;
   }

   /**
    * Accepts only a JSON integer that lies strictly in the future and passes isValidDeadline. A
    * null, a non-integer or a past value all throw the same IOException.
    */
   private static long parseDeadline(JsonValue value) throws IOException {
      if (value != null && value.isLong()) {
         long deadline = value.asLong();
         if (deadline > System.currentTimeMillis() / 1000L && isValidDeadline(deadline)) {
            return deadline;
         }

         throw new IOException("Invalid sign-in deadline");
      }

      throw new IOException("Invalid sign-in deadline");
   }

   /**
    * Throws for a null array or one longer than maximumSize; a shorter array, even an empty one,
    * is kept at its own length. For example, three colours with a limit of 5 give int[3].
    */
   private static int[] readIntArray(JsonValue value, int maximumSize) throws IOException {
      if (value != null && value.size <= maximumSize) {
         int[] result = new int[value.size];

         for (int index = 0; index < result.length; index++) {
            result[index] = value.get(index).asInt();
         }

         return result;
      }

      throw new IOException("Invalid character appearance");
   }

   /**
    * A missing key and a non-string value, such as a number or a JSON null, are both reported as
    * an invalid response. The parent value itself must be non-null.
    */
   private static String requireString(JsonValue value, String key) throws IOException {
      JsonValue child = value.get(key);
      if (child != null && child.isString()) {
         return child.asString();
      }

      throw new IOException("Invalid account service response");
   }

   /**
    * These helpers append a child and never replace one, so code that changes an existing key
    * removes it first, as adoptOwner and sealArtifact do.
    */
   private static void addString(JsonValue target, String key, String value) {
      target.addChild(key, new JsonValue(value));
   }

   private static void addLong(JsonValue target, String key, long value) {
      target.addChild(key, new JsonValue(value));
   }

   private static void addBoolean(JsonValue target, String key, boolean value) {
      target.addChild(key, new JsonValue(value));
   }

   /**
    * The single transport for every call here. It resolves the service path, sends the optional
    * bearer token and JSON body, and returns the parsed reply for status 200 only. Redirects are
    * not followed, so a 3xx ends in ApiException. The connection is always untracked and
    * disconnected on the way out.
    */
   protected JsonValue request(String method, String path, String token, JsonValue body) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(WebEndpoints.toWebUrl(API_BASE_PATH + path)).openConnection();
      connection.setInstanceFollowRedirects(false);
      // A call counts as a log request by its path prefix alone; it gets a log session only when
      // it runs on the worker thread that set the thread-local.
      boolean logRequest = path.startsWith("logs/");
      ClientAccountApi.LogSession logSession = logRequest ? this.activeLogSession.get() : null;
      // trackConnection checks first that the session is open, so a closed or expired session
      // fails before any network I/O. A registered connection can be disconnected by close on
      // another thread.
      if (logSession != null) {
         logSession.trackConnection(connection);
      }

      // Log uploads use short timeouts, further capped by a pending close deadline
      connection.setConnectTimeout(logSession != null ? logSession.effectiveTimeout(2000) : (logRequest ? 2000 : 10000));
      connection.setReadTimeout(logSession != null ? logSession.effectiveTimeout(3000) : (logRequest ? 3000 : 15000));
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "Xyren-Client");
      connection.setRequestProperty("Cache-Control", "no-store");
      // The token is null for the pairing calls, which run before any session exists.
      if (token != null) {
         connection.setRequestProperty("Authorization", "Bearer " + token);
      }

      JsonValue response;
      try {
         if (body != null) {
            // Fixed-length streaming sends a Content-Length equal to the encoded byte count
            // instead of chunking the body.
            byte[] bytes = body.toJson(JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);

            try (OutputStream output = connection.getOutputStream()) {
               if (logSession != null) {
                  // Checked after the connection is open but before any bytes are sent, so a close
                  // or deadline that arrives in between aborts the upload.
                  logSession.checkOpen();
               }

               output.write(bytes);
            } finally {
               // Do not keep the request body in memory
               Arrays.fill(bytes, (byte)0);
            }
         }

         // Time has passed since the first timeout was set, so the session is checked again and
         // the read timeout shrunk to what remains of the close deadline before waiting for the
         // status line.
         if (logSession != null) {
            logSession.checkOpen();
            connection.setReadTimeout(logSession.effectiveTimeout(3000));
         }

         int responseCode = connection.getResponseCode();
         // Any status other than 200 becomes an ApiException that carries the code, including
         // other 2xx codes and redirects; the callers branch on e.status.
         if (responseCode != 200) {
            throw new ClientAccountApi.ApiException(responseCode);
         }

         try (InputStream input = connection.getInputStream(); ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];

            int read;
            while ((read = input.read(chunk)) != -1) {
               // Checked on every chunk, so a slow download stops as soon as the session closes or
               // its deadline passes.
               if (logSession != null) {
                  logSession.checkOpen();
                  connection.setReadTimeout(logSession.effectiveTimeout(3000));
               }

               // The limit is tested before the chunk is appended. For example, 2,095,000 bytes
               // already buffered plus a 4096-byte read gives 2,099,096, which is over 2,097,152,
               // so the call throws.
               if (buffered.size() + read > 2097152) {
                  throw new IOException("Account response too large");
               }

               buffered.write(chunk, 0, read);
            }

            // The whole body is decoded as UTF-8 before parsing, and JsonReader reports malformed
            // JSON as a runtime exception.
            response = new JsonReader().parse(new String(buffered.toByteArray(), StandardCharsets.UTF_8));
         } catch (RuntimeException e) {
            throw new IOException("Invalid account service response", e);
         }
      } finally {
         // Runs on both success and failure, so close never holds a connection that has already
         // finished.
         if (logSession != null) {
            logSession.untrackConnection(connection);
         }

         connection.disconnect();
      }

      return response;
   }

   /**
    * The status field lets callers tell 401/403, 409, 429 and other codes apart. The message is
    * chosen for display: one each for 401, 429 and 409, and a generic one for the rest.
    */
   public static final class ApiException extends IOException {
      public final int status;

      ApiException(int statusCode) {
         super(
            statusCode == 401
               ? "Sign in to your Xyren account again."
               : (
                  statusCode == 429
                     ? "Please wait a moment before trying again."
                     : (
                        statusCode == 409
                           ? "Select this character and sign in again."
                           : "Account service unavailable. Please try again."
                     )
               )
         );
         this.status = statusCode;
      }
   }

   /**
    * The constructor rejects a device code that is not 64 lowercase hex characters and a user code
    * that is not 8 uppercase hex characters. The verification URI must be on the web origin
    * (WebEndpoints.BASE_URL: its scheme, host and port, or 443 for its default https port) and
    * the expected path, with no user info. A URI that cannot be parsed throws
    * MalformedURLException, which is an IOException.
    */
   public static final class PairingCode {
      public final String deviceCode;
      public final String userCode;
      public final String verificationUri;
      public final long expiresAtMillis;
      public final long pollIntervalMillis;

      PairingCode(JsonValue response) throws IOException {
         this.deviceCode = ClientAccountApi.requireString(response, "device_code");
         this.userCode = ClientAccountApi.requireString(response, "user_code");
         this.verificationUri = ClientAccountApi.requireString(response, "verification_uri");
         URL url = new URL(this.verificationUri), origin = new URL(WebEndpoints.BASE_URL);
         if (!this.deviceCode.matches("[a-f0-9]{64}")
               || !this.userCode.matches("[A-F0-9]{8}")
               || !origin.getProtocol().equals(url.getProtocol())
               || !origin.getHost().equals(url.getHost())
               || !"/client/sign-in".equals(url.getPath())
               || url.getUserInfo() != null
               || url.getPort() != origin.getPort() && (origin.getPort() != -1 || url.getPort() != 443)) {
            throw new IOException("Invalid sign-in request");
         } else {
            // The interval is optional and defaults to 5 seconds. A present value must be a whole
            // number from 1 to 600: 2.5 fails because it differs from its truncation 2.0, and a
            // quoted string fails the isNumber test.
            JsonValue interval = response.get("interval");
            long seconds = 5L;
            if (interval != null) {
               if (!interval.isNumber()) {
                  throw new IOException("Invalid sign-in polling interval");
               }

               double value = interval.asDouble();
               if (value < 1.0 || value > 600.0 || value != (double)((long)value)) {
                  throw new IOException("Invalid sign-in polling interval");
               }

               seconds = (long)value;
            }

            this.pollIntervalMillis = seconds * 1000L;
            // The server's lifetime is capped at 600 seconds; for example, expires_in of 900 still
            // gives an expiry 600,000 ms after now.
            this.expiresAtMillis = System.currentTimeMillis() + Math.min(600, response.get("expires_in").asInt()) * 1000L;
         }
      }
   }

   /**
    * A signed-in service session. expiresAt holds epoch seconds and is volatile because the log
    * worker reads isExpired while other threads may call setExpiresAt.
    */
   public static final class Session {
      public final String token;
      public final String sessionId;
      public final String userName;
      public final long userId;
      private volatile long expiresAt;

      public Session(String token, String sessionId, String userName, long userId, long expiresAt) {
         this.token = token;
         this.sessionId = sessionId;
         this.userName = userName;
         this.userId = userId;
         this.expiresAt = expiresAt;
         // The fields are assigned before the check, but a failure throws, so no invalid Session
         // escapes. The token must be 32 to 256 characters, userId at least 1, and sessionId in
         // canonical lowercase UUID form; UUID.fromString throws IllegalArgumentException for text
         // that is not a UUID at all.
         if (token == null
            || token.length() < 32
            || token.length() > 256
            || userId < 1L
            || !UUID.fromString(sessionId).toString().equals(sessionId)) {
            throw new IllegalArgumentException("Invalid client session");
         }
      }

      /**
       * A session counts as expired from the exact second stored in expiresAt onward.
       */
      public boolean isExpired() {
         return this.expiresAt <= System.currentTimeMillis() / 1000L;
      }

      public long getExpiresAt() {
         return this.expiresAt;
      }

      void setExpiresAt(long expiresAt) {
         this.expiresAt = expiresAt;
      }
   }

   /**
    * The constructor requires a ticket of 64 lowercase hex characters and a canonical UUID attempt
    * id. idleExpiresAt is 0 when the server sends no idle deadline; otherwise it must pass
    * parseDeadline.
    */
   public static final class LoginTicket {
      public final String ticket;
      public final String attemptId;
      public final boolean passwordRequired;
      final long idleExpiresAt;

      LoginTicket(JsonValue response) throws IOException {
         this.ticket = ClientAccountApi.requireString(response, "ticket");
         this.attemptId = ClientAccountApi.requireString(response, "attempt_id");
         this.passwordRequired = response.get("password_required").asBoolean();
         if (!this.ticket.matches("[a-f0-9]{64}") || !UUID.fromString(this.attemptId).toString().equals(this.attemptId)) {
            throw new IOException("Invalid character authorization");
         } else {
            JsonValue idle = response.get("idle_expires_at");
            this.idleExpiresAt = idle == null ? 0L : ClientAccountApi.parseDeadline(idle);
         }
      }
   }

   /**
    * The constructor accepts only an id of at least 1 and a username of 3 to 13 characters drawn
    * from lowercase letters, digits and underscore; anything else throws IllegalArgumentException.
    */
   public static final class Account {
      public final long id;
      public final String username;
      public final String lastPlayedAt;
      public final boolean favorite;

      Account(long id, String username, boolean favorite, String lastPlayedAt) {
         if (id >= 1L && username.matches("[a-z0-9_]{3,13}")) {
            this.id = id;
            this.username = username;
            this.favorite = favorite;
            this.lastPlayedAt = lastPlayedAt;
         } else {
            throw new IllegalArgumentException("Invalid character");
         }
      }

      /**
       * Turns every underscore into a space, so "sir_bob_2" is shown as "sir bob 2".
       */
      public String getDisplayName() {
         return this.username.replace('_', ' ');
      }
   }

   /**
    * Extends IOException, so pollPairing's callers can catch it with the other failures and still
    * tell a declined sign-in from an expired one by its message.
    */
   public static final class PairingException extends IOException {
      PairingException(boolean denied) {
         super(denied ? "Sign-in declined. Start again when ready." : "Sign-in expired. Start again.");
      }
   }

   /**
    * One log-upload session per signed-in Session. The constructor makes it the static current
    * session and hands the error journal to its user, and start launches the daemon worker that
    * runs uploadLoop. Other threads feed it through logLine (a bounded queue), recordCrash and
    * scheduleSample (one slot each) and the static report methods (the journal). closeWithin or
    * closeByDeadline switches to closing, where only journaled errors are flushed until the
    * deadline, and close then stops everything.
    */
   public static final class LogSession implements AutoCloseable {
      private final ClientAccountApi api;
      private final ClientAccountApi.Session session;
      private final String sessionUuid = UUID.randomUUID().toString();
      private final JsonValue sessionHeader;
      /**
       * Holds at most 256 entries; logLine drops the oldest entry to make room for a new one.
       */
      private final ArrayBlockingQueue<JsonValue> pendingEntries = new ArrayBlockingQueue<>(256);
      /**
       * A single slot, so a second crash recorded before the worker sends the first one replaces
       * it.
       */
      private final AtomicReference<JsonValue> pendingCrash = new AtomicReference<>();
      /**
       * Monitor used only for waking the worker and the threads that wait for crash uploads or
       * closing. The this monitor separately guards closed, the close deadline and
       * activeConnection.
       */
      private final Object lock = new Object();
      /**
       * The minimum level that is uploaded, replaced by each server config poll. It starts at
       * WARN, and OFF disables sampling, crash uploads and journaled errors.
       */
      private volatile String level = "WARN";
      private volatile boolean performanceEnabled;
      /**
       * The System.nanoTime value taken when sampling was enabled; 0 means sampling is off.
       */
      private volatile long samplingStart;
      private final AtomicReference<ClientAccountApi.LogSession.PendingSample> pendingSample = new AtomicReference<>();
      private volatile boolean closed;
      private volatile boolean crashPending;
      private Thread worker;
      /**
       * 0 means no close deadline. Otherwise it is a System.nanoTime instant that later close
       * calls can only move earlier.
       */
      private volatile long closeDeadlineNanos;
      private volatile boolean closing;
      /**
       * The connection of the request now in flight on the worker, guarded by this, so close can
       * disconnect it from another thread.
       */
      private HttpURLConnection activeConnection;
      /**
       * The most recently constructed session, cleared only by that session's own close. The
       * static error-report methods route entries and wake-ups through it.
       */
      private static volatile ClientAccountApi.LogSession current;
      /**
       * One journal for the whole process, shared by every session and backed by a single file in
       * the logs directory.
       */
      private static final ClientAccountApi.LogSession.ErrorJournal errorJournal = new ClientAccountApi.LogSession.ErrorJournal();
      /**
       * Matches credential-like text such as bearer values, long token shapes, assignments to
       * sensitive key names, sensitive query parameters and home-directory paths; redact applies
       * it second.
       */
      private static final Pattern SECRET_PATTERN = Pattern.compile(
         "(?i)\\b(?:Bearer|Bot)\\s+[A-Za-z0-9._~+/=|\\-]+|\\b[0-9]+\\|[A-Za-z0-9]{30,}\\b|\\b[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]{20,}\\b|[\\\"']?(?:password|passwd|secret|access_token|refresh_token|token|authorization|cookie)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&]+)|[?&](?:code|state|ticket|key|token|session)=([^&\\s]+)|(?:[A-Z]:\\\\Users\\\\[^\\\\\\s]+|/home/[^/\\s]+|/Users/[^/\\s]+)"
      );
      /**
       * Matches session and code identifiers written as key-value pairs, long hex runs, paths
       * under /root and any query parameter; redact applies it last.
       */
      private static final Pattern IDENTIFIER_PATTERN = Pattern.compile(
         "(?i)[\\\"']?(?:session(?:_id|_uuid)?|device_code|login_?key|api_?key|ticket|recovery_?code)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;&]+)|\\b[a-f0-9]{32,}\\b|/root/[^\\s]+|[?&][^=\\s]+=[^&\\s]+"
      );
      /**
       * Flag 32 is Pattern.DOTALL, so a PEM private-key block is matched across lines up to its
       * END marker, or to the end of the text when the block is cut off.
       */
      private static final Pattern PRIVATE_KEY_PATTERN = Pattern.compile(
         "-----BEGIN [^-]*PRIVATE KEY-----.*?(?:-----END [^-]*PRIVATE KEY-----|$)", 32
      );
      /**
       * Matches a line that starts with an ERROR marker, optionally after bracketed prefixes, a
       * thread exception header, or an exception or error class name that ends the line or is
       * followed by a colon.
       */
      private static final Pattern ERROR_LINE_PATTERN = Pattern.compile(
         "^\\s*(?:ERROR\\b|\\[ERROR\\](?:\\s|:|$)|(?:\\[[^\\]\\r\\n]{1,80}\\]\\s*)+ERROR\\b|Exception in thread\\b|(?:Caused by:\\s*)?(?:[\\w$]+\\.)*[\\w$]*(?:Exception|Error)(?::|$))"
      );

      public static boolean isErrorLine(String line) {
         // Because the pattern is anchored with ^, find only matches at the start of the line; a
         // null line is never an error line.
         return line != null && ERROR_LINE_PATTERN.matcher(line).find();
      }

      /**
       * Refuses to enable sampling and returns false while the session is closed, closing or set
       * to OFF. Enabling twice keeps the first start time. Disabling clears the start time and
       * drops any scheduled sample.
       */
      public synchronized boolean setSamplingEnabled(boolean enabled) {
         if (enabled && (this.closed || this.closing || "OFF".equals(this.level))) {
            return false;
         } else {
            if (enabled) {
               if (this.samplingStart == 0L) {
                  this.samplingStart = System.nanoTime();
               }
            } else {
               this.samplingStart = 0L;
               this.pendingSample.set(null);
            }

            return true;
         }
      }

      public boolean isSamplingActive() {
         return this.samplingStart != 0L && !this.closed && !this.closing && !"OFF".equals(this.level);
      }

      /**
       * Also requires that the server enabled performance sampling. The nowNanos - start >= 0 test
       * compares by difference, which keeps the ordering correct even if nanoTime values wrap
       * around.
       */
      public boolean isSampleReady(long nowNanos) {
         long start = this.samplingStart;
         return this.performanceEnabled && start != 0L && nowNanos - start >= 0L && this.isSamplingActive();
      }

      /**
       * Stores the sample only when sampling is ready for its start time and the view check passes
       * now, replacing any sample not yet sent, so at most one waits. endNanos is stored as the
       * sample's createdNanos.
       */
      public void scheduleSample(JsonValue sample, long startNanos, long endNanos, BooleanSupplier viewIsCurrent) {
         if (this.isSampleReady(startNanos) && viewIsCurrent.getAsBoolean()) {
            this.pendingSample.set(new ClientAccountApi.LogSession.PendingSample(sample, startNanos, endNanos, viewIsCurrent));
         }
      }

      /**
       * Sends the scheduled sample only if sampling is still ready, its end time is no more than
       * 30 s (30,000,000,000 ns) old and its view check still passes; the reply to that POST then
       * serves as the config. The slot is emptied either way, so a stale sample is dropped. For
       * example, a sample that ended 31 s ago is skipped and the plain GET is used instead.
       */
      private JsonValue pollRemoteConfig() throws IOException {
         ClientAccountApi.LogSession.PendingSample scheduled = this.pendingSample.getAndSet(null);
         if (scheduled != null
            && this.isSampleReady(scheduled.startNanos)
            && System.nanoTime() - scheduled.createdNanos <= 30000000000L
            && scheduled.condition.getAsBoolean()) {
            JsonValue body = newObject();
            ClientAccountApi.addString(body, "session_uuid", this.sessionUuid);
            body.addChild("sample", scheduled.sample);

            try {
               return this.api.request("POST", "logs/performance", this.session.token, body);
            } catch (ClientAccountApi.ApiException e) {
               // These statuses mean the sample was not taken, so the config is still fetched with
               // the GET below; any other failure propagates to uploadLoop's backoff.
               if (e.status != 404 && e.status != 405 && e.status != 422 && e.status != 429) {
                  throw e;
               }
            }
         }

         return this.api.request("GET", "logs/config?session_uuid=" + this.sessionUuid, this.session.token, null);
      }

      public long getUserId() {
         return this.session.userId;
      }

      /**
       * Read from the journal, so the last signed-in user is still known after a restart or after
       * the current session has closed.
       */
      public static long currentUserId() {
         return errorJournal.getLastOwnerId();
      }

      /**
       * Writes only when the given session is still the current one and belongs to userId. With no
       * current session it writes only for the journal's last owner, so an old session cannot file
       * errors under a user who is no longer signed in.
       */
      public static void reportErrorFor(ClientAccountApi.LogSession session, long userId, String message, Throwable throwable, Thread thread) {
         if (session == current && (session == null || session.session.userId == userId)) {
            if (session == null && userId != errorJournal.getLastOwnerId()) {
               return;
            }

            writeErrorEntry(session, userId, message, throwable, thread);
         }
      }

      public static void reportError(String message, Throwable throwable, Thread thread) {
         ClientAccountApi.LogSession session = current;
         // With no current session the entry goes to the journal's last owner, which may be 0
         // before anyone has signed in.
         writeErrorEntry(session, session == null ? errorJournal.getLastOwnerId() : session.session.userId, message, throwable, thread);
      }

      /**
       * The level test applies only when there is a session; with none, errors are always
       * journaled. The StringWriter override cuts each write to the room left under 8192
       * characters, so a huge trace is never fully buffered. The result is then redacted and
       * clipped again, because a replacement can make the text longer.
       */
      private static void writeErrorEntry(ClientAccountApi.LogSession session, long userId, String message, Throwable throwable, Thread thread) {
         if (session == null || session.isLevelEnabled("ERROR")) {
            String trace = "";
            if (throwable != null) {
               StringWriter writer = new StringWriter() {
                  @Override
                  public void write(String value, int offset, int length) {
                     // For example, with 8000 characters buffered, a 500-character write appends
                     // only 192, and once the buffer is full later writes append nothing.
                     super.write(value, offset, Math.min(length, Math.max(0, 8192 - this.getBuffer().length())));
                  }

                  @Override
                  public void write(char[] value, int offset, int length) {
                     super.write(value, offset, Math.min(length, Math.max(0, 8192 - this.getBuffer().length())));
                  }
               };
               throwable.printStackTrace(new PrintWriter(writer));
               trace = redact(writer.toString(), 8192);
            }

            JsonValue entry = newObject();
            addString(entry, "level", "ERROR");
            // A null or blank message becomes "Client error"; the message, class name and thread
            // name are clipped to 2048, 255 and 64 characters.
            addString(entry, "message", redact(message == null || message.trim().isEmpty() ? "Client error" : message, 2048));
            addString(entry, "exception_class", throwable == null ? "" : redact(throwable.getClass().getName(), 255));
            addString(entry, "stack_trace", trace);
            addString(entry, "thread", redact(thread == null ? "" : thread.getName(), 64));
            addString(entry, "logged_at", timestamp());
            // The entry is written to disk before the worker is woken, so it survives even if the
            // upload never happens.
            errorJournal.append(entry, userId);
            // Wakes the current worker so it uploads the new error now instead of after its
            // backoff delay.
            ClientAccountApi.LogSession active = current;
            if (active != null) {
               synchronized (active.lock) {
                  active.lock.notifyAll();
               }
            }
         }
      }

      public void closeWithin(int milliseconds, boolean async) {
         // The wait is clamped to 0 to 1500 ms, so 5000 becomes 1500 and -10 closes at once.
         this.closeByDeadline(System.nanoTime() + Math.max(0, Math.min(1500, milliseconds)) * 1000000L, async);
      }

      /**
       * The first call switches the session to closing. A later call can only bring the deadline
       * earlier and cannot reopen a closed session. The worker is woken so it stops regular
       * uploads and flushes journaled errors, and a daemon thread calls close at the deadline. A
       * synchronous call waits for the close, except on the worker thread, which must not block on
       * its own shutdown.
       */
      public void closeByDeadline(long deadlineNanos, boolean async) {
         long effectiveDeadline;
         synchronized (this) {
            if (this.closed) {
               return;
            }

            this.closing = true;
            // For example, an existing deadline of T+800 ms and a new request for T+1200 ms leave
            // the deadline at T+800 ms.
            this.closeDeadlineNanos = this.closeDeadlineNanos == 0L ? deadlineNanos : Math.min(this.closeDeadlineNanos, deadlineNanos);
            effectiveDeadline = this.closeDeadlineNanos;
         }

         synchronized (this.lock) {
            this.lock.notifyAll();
         }

         // Each call starts its own closer thread; an extra close is harmless because close
         // returns at once when the session is already closed.
         Thread deadlineCloser = new Thread(() -> {
            while (!this.closed) {
               long remaining = effectiveDeadline - System.nanoTime();
               if (remaining <= 0L) {
                  break;
               }

               try {
                  Thread.sleep(Math.max(1L, remaining / 1000000L));
               } catch (InterruptedException e) {
                  break;
               }
            }

            this.close();
         }, "xyren-error-close-deadline");
         deadlineCloser.setDaemon(true);
         deadlineCloser.start();
         // Waits on lock, which close notifies, until the session closes or the deadline passes,
         // then closes it in case the worker has not.
         if (!async && Thread.currentThread() != this.worker) {
            synchronized (this.lock) {
               while (!this.closed) {
                  long remaining = effectiveDeadline - System.nanoTime();
                  if (remaining <= 0L) {
                     break;
                  }

                  try {
                     this.lock.wait(Math.max(1L, remaining / 1000000L));
                  } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                     break;
                  }
               }
            }

            this.close();
         }
      }

      /**
       * followUp runs in a finally block, so it runs even when closing throws. The async path uses
       * a non-daemon thread, which keeps the JVM alive until followUp has run. The close itself
       * always waits synchronously inside that work.
       */
      public static void closeThenRun(ClientAccountApi.LogSession session, long deadlineNanos, boolean async, Runnable followUp) {
         Runnable work = () -> {
            try {
               if (session != null) {
                  session.closeByDeadline(deadlineNanos, false);
               }
            } finally {
               followUp.run();
            }
         };
         if (async) {
            Thread terminal = new Thread(work, "xyren-error-terminal");
            terminal.setDaemon(false);
            terminal.start();
         } else {
            work.run();
         }
      }

      /**
       * Synchronized with close, so a connection is either registered before the close, which then
       * disconnects it, or rejected here by checkOpen.
       */
      private synchronized void trackConnection(HttpURLConnection connection) throws IOException {
         this.checkOpen();
         this.activeConnection = connection;
      }

      private synchronized void untrackConnection(HttpURLConnection connection) {
         if (this.activeConnection == connection) {
            this.activeConnection = null;
         }
      }

      private void checkOpen() throws IOException {
         // Open means not closed, the account session not expired, and the close deadline unset or
         // not yet reached. Closing alone does not fail this check, so journal flushing can go on
         // until the deadline.
         if (!this.closed && !this.session.isExpired() && (this.closeDeadlineNanos == 0L || System.nanoTime() < this.closeDeadlineNanos)) {
            return;
         }

         throw new IOException("Logging session closed");
      }

      /**
       * Throws once the session is no longer open. Otherwise the maximum is shrunk to the
       * milliseconds left before the close deadline, never below 1 because 0 would mean no timeout
       * for HttpURLConnection. For example, 250 ms left with a maximum of 3000 gives 250, and 0.4
       * ms left gives 1.
       */
      private int effectiveTimeout(int maximumMillis) throws IOException {
         this.checkOpen();
         if (this.closeDeadlineNanos == 0L) {
            return maximumMillis;
         } else {
            long remainingMillis = (this.closeDeadlineNanos - System.nanoTime()) / 1000000L;
            return Math.max(1, (int)Math.min(maximumMillis, remainingMillis));
         }
      }

      /**
       * Returns true when one batch was settled, whether it was acknowledged or refused by the
       * server, so the caller tries again at once. Returns false when ERROR is filtered out or the
       * user has no journaled batch. sealArtifact marks the batch sealed on disk, so errors
       * reported during the upload go into a new batch.
       */
      private boolean uploadPendingErrors() throws IOException {
         if (!this.isLevelEnabled("ERROR")) {
            return false;
         } else {
            JsonValue batch = errorJournal.sealArtifact(this.session.userId);
            if (batch == null) {
               return false;
            } else {
               // The upload copy loses the journal-only fields and gains session_uuid and a
               // digest; batch is kept to read the artifact id.
               JsonValue payload = new JsonReader().parse(batch.toJson(JsonWriter.OutputType.json));
               payload.remove("owner_id");
               payload.remove("created_ms");
               payload.remove("sealed");
               addString(payload, "session_uuid", this.sessionUuid);
               String digest = computeErrorDigest(payload.get("errors"));
               addString(payload, "payload_sha256", digest);

               JsonValue acknowledgement;
               try {
                  acknowledgement = this.api.request("POST", "logs/errors", this.session.token, payload);
               } catch (ClientAccountApi.ApiException e) {
                  // For these statuses the batch is deleted so it is not resent forever; any other
                  // failure leaves it sealed in the journal for a later retry.
                  if (e.status != 410 && e.status != 413 && e.status != 422) {
                     throw e;
                  }

                  errorJournal.removeArtifact(batch.getString("artifact_uuid"));
                  return true;
               }

               // If the session closed while the reply was in flight, this throws and the batch
               // stays in the journal.
               this.checkOpen();
               // The batch is deleted only when the server reports ok and echoes both its artifact
               // id and the exact digest; anything else throws and keeps it.
               if (acknowledgement.getBoolean("ok", false)
                  && batch.getString("artifact_uuid").equals(acknowledgement.getString("artifact_uuid", ""))
                  && digest.equals(acknowledgement.getString("payload_sha256", ""))) {
                  errorJournal.removeArtifact(batch.getString("artifact_uuid"));
                  return true;
               } else {
                  throw new IOException("Invalid error acknowledgement");
               }
            }
         }
      }

      // SHA-256 over length-prefixed fields of every error entry
      private static String computeErrorDigest(JsonValue errors) {
         // Each field is hashed in a fixed order as its decimal byte length, a colon (byte 58) and
         // its UTF-8 bytes, and a missing field counts as empty. The length prefix keeps field
         // boundaries apart: message "ab" followed by thread "c" hashes differently from "a"
         // followed by "bc".
         try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            for (JsonValue error : errors) {
               for (String key : new String[]{"level", "message", "exception_class", "stack_trace", "thread", "logged_at"}) {
                  byte[] value = error.getString(key, "").getBytes(StandardCharsets.UTF_8);
                  digest.update(Integer.toString(value.length).getBytes(StandardCharsets.US_ASCII));
                  digest.update((byte)58);
                  digest.update(value);
               }
            }

            StringBuilder result = new StringBuilder();

            for (byte digestByte : digest.digest()) {
               // Each digest byte becomes two lowercase hex digits, so SHA-256 gives a
               // 64-character string.
               result.append(String.format(java.util.Locale.ROOT, "%02x", digestByte & 255));
            }

            return result.toString();
         } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
         }
      }

      /**
       * Adds session_uuid to the caller's header object itself. It also hands the journal to this
       * user and replaces the static current session before start is called, without closing the
       * previous session.
       */
      public LogSession(ClientAccountApi api, ClientAccountApi.Session session, JsonValue header) {
         this.api = api;
         this.session = session;
         this.sessionHeader = header;
         addString(header, "session_uuid", this.sessionUuid);
         errorJournal.adoptOwner(session.userId);
         current = this;
      }

      public synchronized void start() {
         // Starts the worker only once, and never after close.
         if (this.worker == null && !this.closed) {
            this.worker = new Thread(this::run, "xyren-client-logs");
            this.worker.setDaemon(true);
            this.worker.start();
         }
      }

      /**
       * Drops the line when the session is closed, the level is below the threshold or unknown
       * (rank -1), or the message is null or blank. A null thread name becomes an empty string
       * through redact.
       */
      public void logLine(String loggedLevel, String message, String threadName) {
         if (!this.closed && this.isLevelEnabled(loggedLevel) && message != null && !message.trim().isEmpty()) {
            JsonValue entry = newObject();
            addString(entry, "level", loggedLevel);
            addString(entry, "message", redact(message, 8192));
            addString(entry, "thread", redact(threadName, 64));
            addString(entry, "logger_name", "client.console");
            addString(entry, "logged_at", timestamp());
            // When the queue is full, the oldest entry is removed so the newest is kept. If
            // another thread fills the freed place first, the second offer fails and this entry is
            // lost.
            if (!this.pendingEntries.offer(entry)) {
               this.pendingEntries.poll();
               this.pendingEntries.offer(entry);
            }
         }
      }

      /**
       * Also records the crash as a journal error, so it is kept on disk even if the crash upload
       * fails. crashPending is set before the slot is filled, so awaitCrashUpload waits from that
       * moment.
       */
      public void recordCrash(Throwable throwable, Thread thread) {
         if (!this.closed && this.isLevelEnabled("ERROR")) {
            writeErrorEntry(this, this.session.userId, throwable.getMessage(), throwable, thread);
            StringWriter writer = new StringWriter() {
               @Override
               public void write(String value, int offset, int length) {
                  super.write(value, offset, Math.min(length, Math.max(0, 65535 - this.getBuffer().length())));
               }

               @Override
               public void write(char[] value, int offset, int length) {
                  super.write(value, offset, Math.min(length, Math.max(0, 65535 - this.getBuffer().length())));
               }
            };
            throwable.printStackTrace(new PrintWriter(writer));

            JsonValue payload = newObject();
            addString(payload, "session_uuid", this.sessionUuid);
            addString(payload, "exception_class", redact(throwable.getClass().getName(), 255));
            addString(payload, "stack_trace", redact(writer.toString(), 65535));
            addString(payload, "crashed_at", timestamp());
            this.crashPending = true;
            this.pendingCrash.set(payload);
            synchronized (this.lock) {
               this.lock.notifyAll();
            }
         }
      }

      /**
       * Returns when the worker has settled the crash, the session closes, the time runs out or
       * the thread is interrupted; the interrupt flag is restored.
       */
      public void awaitCrashUpload(int milliseconds) {
         long deadline = System.nanoTime() + milliseconds * 1000000L;
         synchronized (this.lock) {
            while (this.crashPending && !this.closed) {
               long remainingNanos = deadline - System.nanoTime();
               if (remainingNanos <= 0L) {
                  break;
               }

               try {
                  this.lock.wait(Math.max(1L, remainingNanos / 1000000L));
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  break;
               }
            }
         }
      }

      /**
       * Can be called more than once and from any thread. Under this monitor it marks the session
       * closed and takes the active connection. It drops queued entries, the crash and the sample,
       * but leaves journaled errors on disk. The disconnect runs on its own daemon thread so close
       * does not block on network teardown, and the notify releases all waiters on lock.
       */
      @Override
      public void close() {
         HttpURLConnection connection;
         synchronized (this) {
            if (this.closed) {
               return;
            }

            this.closed = true;
            connection = this.activeConnection;
            this.activeConnection = null;
         }

         if (current == this) {
            current = null;
         }

         this.pendingEntries.clear();
         this.pendingCrash.set(null);
         this.pendingSample.set(null);
         this.crashPending = false;
         if (connection != null) {
            Thread disconnect = new Thread(connection::disconnect, "xyren-log-cancel");
            disconnect.setDaemon(true);
            disconnect.start();
         }

         synchronized (this.lock) {
            this.lock.notifyAll();
         }
      }

      int getPendingCount() {
         return this.pendingEntries.size();
      }

      /**
       * Compares ranks. For example, with the level at WARN (2), ERROR (3) passes and INFO (1) is
       * rejected; an unknown name ranks -1 and never passes.
       */
      private boolean isLevelEnabled(String candidate) {
         return levelRank(candidate) >= levelRank(this.level);
      }

      private static int levelRank(String value) {
         if ("DEBUG".equals(value)) {
            return 0;
         } else if ("INFO".equals(value)) {
            return 1;
         } else if ("WARN".equals(value)) {
            return 2;
         } else if ("ERROR".equals(value)) {
            return 3;
         } else {
            return "OFF".equals(value) ? 4 : -1;
         }
      }

      /**
       * The thread-local is set first so request treats this thread's calls as log calls. The
       * finally block always closes the session and rewrites the journal file, even when the loop
       * throws.
       */
      private void run() {
         this.api.activeLogSession.set(this);

         try {
            this.uploadLoop();
         } finally {
            this.api.activeLogSession.remove();
            this.close();
            errorJournal.flushJournal();
         }
      }

      /**
       * On each pass it registers the session once (again after a 409), polls the config every 60
       * s unless closing, and uploads one journal batch. While closing it only drains the journal;
       * otherwise it sends the crash and then up to 50 queued entries. The delay is 5 s when idle,
       * 1 ms while batches remain, and doubles on failure up to 60 s. The loop stops on close or
       * when the account session expires.
       */
      private void uploadLoop() {
         boolean remoteReady = false;
         long nextPoll = 0L;
         long delay = 5000L;

         while (!this.closed && !this.session.isExpired()) {
            List<JsonValue> batch = new ArrayList<>(50);
            JsonValue crash = null;

            try {
               if (!remoteReady) {
                  // The header passed to the constructor, which carries session_uuid, is sent as
                  // the registration body.
                  this.api.request("POST", "logs/session", this.session.token, this.sessionHeader);
                  remoteReady = true;
               }

               if (this.closed) {
                  return;
               }

               // nextPoll starts at 0, so the first pass always fetches the config.
               if (!this.closing && System.currentTimeMillis() >= nextPoll) {
                  JsonValue config = this.pollRemoteConfig();
                  String requestedLevel = requireString(config, "level");
                  // An unknown level throws before any state changes, so the old level stays and
                  // the backoff path runs.
                  if (!Arrays.asList("OFF", "ERROR", "WARN", "INFO", "DEBUG").contains(requestedLevel)) {
                     throw new IOException("Invalid log configuration");
                  }

                  this.level = requestedLevel;
                  nextPoll = System.currentTimeMillis() + 60000L;
                  this.performanceEnabled = config.getInt("performance_schema", 0) == 1;
                  // OFF deletes this user's journaled errors, drops queued entries and the crash,
                  // and wakes crash waiters so they do not wait for an upload that will never
                  // happen.
                  if ("OFF".equals(this.level)) {
                     this.setSamplingEnabled(false);
                     errorJournal.discardOwner(this.session.userId);
                     this.pendingEntries.clear();
                     this.pendingCrash.set(null);
                     this.crashPending = false;
                     synchronized (this.lock) {
                        this.lock.notifyAll();
                     }
                  }
               }

               if (this.closed) {
                  return;
               }

               boolean morePendingErrors = this.uploadPendingErrors();
               // While closing, only journaled errors are flushed, back to back
               if (this.closing) {
                  // Returning here leads run's finally block to close the session once the journal
                  // for this user is empty.
                  if (!morePendingErrors) {
                     return;
                  }

                  continue;
               } else {
                  // More batches remain, so the next pass starts after 1 ms instead of the idle
                  // delay.
                  if (morePendingErrors) {
                     delay = 1L;
                  }

                  // The slot is emptied before the upload; if the POST throws, the catch block
                  // puts the crash back.
                  crash = this.pendingCrash.getAndSet(null);
                  if (crash != null && this.isLevelEnabled("ERROR")) {
                     this.api.request("POST", "logs/crash", this.session.token, crash);
                  }

                  // Cleared even when ERROR is filtered out, so waiters are released instead of
                  // waiting for their timeout.
                  if (crash != null) {
                     this.crashPending = false;
                     synchronized (this.lock) {
                        this.lock.notifyAll();
                     }
                  }

                  // Cleared so a failure in the entry upload below does not put back a crash that
                  // was already sent.
                  crash = null;

                  JsonValue entry;
                  // Entries whose level is now below the threshold are discarded, because the
                  // level may have been raised since they were queued.
                  while (batch.size() < 50 && (entry = this.pendingEntries.poll()) != null) {
                     if (this.isLevelEnabled(entry.getString("level"))) {
                        batch.add(entry);
                     }
                  }

                  if (!this.closed && !batch.isEmpty()) {
                     JsonValue payload = newObject();
                     JsonValue jsonEntries = new JsonValue(JsonValue.ValueType.array);
                     addString(payload, "session_uuid", this.sessionUuid);

                     for (JsonValue item : batch) {
                        jsonEntries.addChild(item);
                     }

                     payload.addChild("entries", jsonEntries);
                     this.api.request("POST", "logs/ingest", this.session.token, payload);
                  }

                  if (!morePendingErrors) {
                     delay = 5000L;
                  }
               }
            } catch (IOException | RuntimeException e) {
               // 401 and 403 end the session for good. 409 makes the next pass register the
               // session again before anything else.
               if (e instanceof ClientAccountApi.ApiException) {
                  int status = ((ClientAccountApi.ApiException)e).status;
                  if (status == 401 || status == 403) {
                     this.close();
                     return;
                  }

                  if (status == 409) {
                     remoteReady = false;
                  }
               }

               // Put back what was not delivered
               if (!this.closed) {
                  // compareAndSet keeps a newer crash recorded during the failed upload instead of
                  // overwriting it.
                  if (crash != null) {
                     this.pendingCrash.compareAndSet(null, crash);
                  }

                  // The entries are copied and put back at the tail, behind newer lines; once the
                  // queue is full the rest are dropped.
                  for (JsonValue item : batch) {
                     JsonValue retry = new JsonReader().parse(item.toJson(JsonWriter.OutputType.json));
                     if (!this.pendingEntries.offer(retry)) {
                        break;
                     }
                  }
               }

               // For example, 5000 ms becomes 10000, then 20000, and stops at 60000; after a 1 ms
               // pass a failure gives 2 ms.
               delay = Math.min(60000L, delay * 2L);
            }

            // Waiting on lock lets new errors, crashes, closing and close wake the worker early.
            synchronized (this.lock) {
               if (this.closed) {
                  return;
               }

               try {
                  this.lock.wait(delay);
               } catch (InterruptedException e) {
                  this.close();
                  Thread.currentThread().interrupt();
                  return;
               }
            }
         }

         // Reached when the account session expires while the log session is still open.
         this.close();
      }

      /**
       * Private-key blocks are removed first so a whole multi-line key goes as one unit before the
       * narrower patterns run; then secrets, then identifiers. Each match becomes "[REDACTED]",
       * clipping to maximumLength happens after replacement, and null becomes "".
       */
      public static String redact(String value, int maximumLength) {
         if (value == null) {
            return "";
         } else {
            String redacted = PRIVATE_KEY_PATTERN.matcher(value).replaceAll("[REDACTED]");
            redacted = SECRET_PATTERN.matcher(redacted).replaceAll("[REDACTED]");
            redacted = IDENTIFIER_PATTERN.matcher(redacted).replaceAll("[REDACTED]");
            return redacted.length() <= maximumLength ? redacted : redacted.substring(0, maximumLength);
         }
      }

      private static String timestamp() {
         // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
         // several threads call this; the fixed "+00:00" suffix matches the UTC zone set next.
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", java.util.Locale.ROOT);
         format.setTimeZone(TimeZone.getTimeZone("UTC"));
         return format.format(new Date());
      }

      private static JsonValue newObject() {
         return new JsonValue(JsonValue.ValueType.object);
      }

      /**
       * An in-memory list of error batches ("artifacts"), each owned by a user id and mirrored to
       * pending-errors.json in the logs directory. It is loaded lazily on the first synchronized
       * call, and every change rewrites the file. Limits are 8 batches, 256 errors and 131072
       * bytes in all, 64 errors and 120000 bytes per batch, and 24 hours of age. Only the last
       * batch, while unsealed, takes new errors.
       */
      private static final class ErrorJournal {
         private final List<JsonValue> artifacts = new ArrayList<>();
         private boolean loaded;
         private long lastOwnerId;

         private Path journalPath() {
            return new File(ClientDirectories.getLogsDirectory(), "pending-errors.json").toPath();
         }

         /**
          * Runs only once, since loaded is set before the read and a failure is never retried. The
          * file must be a regular non-symlink file of at most 131072 bytes. Any exception while
          * reading discards every batch, and the list is then expired, trimmed and written back.
          */
         private void load() {
            if (!this.loaded) {
               this.loaded = true;

               try {
                  Path path = this.journalPath();
                  if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 131072L) {
                     return;
                  }

                  String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                  JsonValue root = new JsonReader().parse(text);
                  this.lastOwnerId = Math.max(0L, root.getLong("last_owner", 0L));
                  JsonValue items = root.get("pending");
                  if (items != null) {
                     for (JsonValue item : items) {
                        // Items past the eighth are ignored, matching the batch limit that
                        // trimJournal enforces.
                        if (this.artifacts.size() >= 8) {
                           break;
                        }

                        long createdMillis = item.getLong("created_ms", 0L);
                        long ownerId = item.getLong("owner_id", -1L);
                        UUID uuid = UUID.fromString(item.getString("artifact_uuid"));
                        // The id must be a canonical version-7 UUID whose top 48 bits equal
                        // created_ms, as newArtifactId builds it; a hand-edited created_ms fails
                        // and the item is skipped silently. A string that is not a UUID throws
                        // instead, which clears the whole journal.
                        if (ownerId >= 0L
                           && createdMillis > 0L
                           && uuid.version() == 7
                           && uuid.toString().equals(item.getString("artifact_uuid"))
                           && uuid.getMostSignificantBits() >>> 16 == createdMillis) {
                           JsonValue errors = item.get("errors");
                           if (errors != null && errors.size >= 1 && errors.size <= 64) {
                              JsonValue sanitized = new JsonValue(JsonValue.ValueType.array);

                              for (JsonValue error : errors) {
                                 // A single entry with another level makes the whole file invalid,
                                 // and the catch block clears every batch.
                                 if (!"ERROR".equals(error.getString("level", ""))) {
                                    throw new IOException("Invalid error journal");
                                 }

                                 JsonValue entry = ClientAccountApi.LogSession.newObject();

                                 // Stored text is redacted and clipped again with the same limits
                                 // writeErrorEntry uses, so the file contents are never uploaded
                                 // unchanged.
                                 for (String key : new String[]{"message", "exception_class", "stack_trace", "thread", "logged_at"}) {
                                    String fallback = error.getString(key, "");
                                    addString(
                                       entry,
                                       key,
                                       ClientAccountApi.LogSession.redact(
                                          fallback,
                                          key.equals("stack_trace") ? 8192 : (key.equals("message") ? 2048 : (key.equals("thread") ? 64 : 255))
                                       )
                                    );
                                 }

                                 addString(entry, "level", "ERROR");
                                 sanitized.addChild(entry);
                              }

                              JsonValue artifact = ClientAccountApi.LogSession.newObject();
                              addString(artifact, "artifact_uuid", uuid.toString());
                              addLong(artifact, "created_ms", createdMillis);
                              addLong(artifact, "owner_id", ownerId);
                              // A missing sealed flag counts as sealed, so that batch never takes
                              // new errors.
                              addBoolean(artifact, "sealed", item.getBoolean("sealed", true));
                              artifact.addChild("errors", sanitized);
                              this.artifacts.add(artifact);
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  this.artifacts.clear();
               }

               this.dropExpired();
               this.trimJournal();
               this.writeJournal();
            }
         }

         /**
          * While the last owner is still 0, batches owned by 0 are given to this user. For
          * example, errors reported before anyone signed in go to the first user who does.
          * Afterwards the new user becomes the last owner.
          */
         synchronized void adoptOwner(long ownerId) {
            this.load();
            if (this.lastOwnerId == 0L) {
               for (JsonValue artifact : this.artifacts) {
                  if (artifact.getLong("owner_id") == 0L) {
                     artifact.remove("owner_id");
                     addLong(artifact, "owner_id", ownerId);
                  }
               }
            }

            this.lastOwnerId = ownerId;
            this.dropExpired();
            this.writeJournal();
         }

         synchronized long getLastOwnerId() {
            this.load();
            return this.lastOwnerId;
         }

         /**
          * The last batch is reused only when it has the same owner, is unsealed, holds fewer than
          * 64 errors and would stay within 120000 bytes of JSON. Otherwise a new batch is started
          * with a time-based id. A failed file write is ignored and the entry stays in memory.
          */
         synchronized void append(JsonValue errorEntry, long ownerId) {
            this.load();
            this.dropExpired();
            long now = System.currentTimeMillis();
            JsonValue current = this.artifacts.isEmpty() ? null : this.artifacts.get(this.artifacts.size() - 1);
            if (current == null
               || current.getLong("owner_id") != ownerId
               || current.getBoolean("sealed")
               || current.get("errors").size >= 64
               || current.toJson(JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8).length
                     + errorEntry.toJson(JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8).length
                     + 1
                  > 120000) {
               current = ClientAccountApi.LogSession.newObject();
               addString(current, "artifact_uuid", newArtifactId(now));
               addLong(current, "created_ms", now);
               addLong(current, "owner_id", ownerId);
               addBoolean(current, "sealed", false);
               current.addChild("errors", new JsonValue(JsonValue.ValueType.array));
               this.artifacts.add(current);
            }

            current.get("errors").addChild(errorEntry);
            this.trimJournal();
            this.writeJournal();
         }

         /**
          * Removes the oldest batch, recounting after each removal, until there are at most 8
          * batches and 256 errors and the file would fit in 131072 bytes.
          */
         private void trimJournal() {
            while (!this.artifacts.isEmpty()) {
               int errorCount = 0;

               for (JsonValue artifact : this.artifacts) {
                  errorCount += artifact.get("errors").size;
               }

               if (this.artifacts.size() <= 8 && errorCount <= 256 && this.serialize().length <= 131072) {
                  break;
               }

               this.artifacts.remove(0);
            }
         }

         /**
          * Seals this owner's oldest batch and returns a copy only if the sealed state reached
          * disk; when the write fails it returns null but the batch stays sealed in memory.
          */
         synchronized JsonValue sealArtifact(long ownerId) {
            this.load();
            this.dropExpired();

            for (JsonValue artifact : this.artifacts) {
               if (artifact.getLong("owner_id") == ownerId) {
                  artifact.remove("sealed");
                  addBoolean(artifact, "sealed", true);
                  return !this.writeJournal() ? null : new JsonReader().parse(artifact.toJson(JsonWriter.OutputType.json));
               }
            }

            this.writeJournal();
            return null;
         }

         synchronized void removeArtifact(String uuid) {
            this.artifacts.removeIf(artifact -> uuid.equals(artifact.getString("artifact_uuid")));
            this.writeJournal();
         }

         synchronized void flushJournal() {
            this.load();
            this.dropExpired();
            this.writeJournal();
         }

         synchronized void discardOwner(long ownerId) {
            this.load();
            // Unlike the other mutators, this does not drop expired batches; the next call that
            // does will.
            this.artifacts.removeIf(artifact -> artifact.getLong("owner_id") == ownerId);
            this.writeJournal();
         }

         private void dropExpired() {
            long now = System.currentTimeMillis();
            // Drops batches dated in the future or at least 24 hours (86,400,000 ms) old; for
            // example, one created 25 hours ago is removed.
            this.artifacts.removeIf(artifact -> artifact.getLong("created_ms", 0L) > now || now - artifact.getLong("created_ms", 0L) >= 86400000L);
         }

         /**
          * Each batch is copied through a JSON round trip before being added to the new root,
          * since a value can belong to only one parent.
          */
         private byte[] serialize() {
            JsonValue root = ClientAccountApi.LogSession.newObject();
            JsonValue jsonArtifacts = new JsonValue(JsonValue.ValueType.array);
            addLong(root, "last_owner", this.lastOwnerId);

            for (JsonValue artifact : this.artifacts) {
               jsonArtifacts.addChild(new JsonReader().parse(artifact.toJson(JsonWriter.OutputType.json)));
            }

            root.addChild("pending", jsonArtifacts);
            return root.toJson(JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8);
         }

         // Writes a temporary file under an exclusive lock file, then moves it over the journal
         private boolean writeJournal() {
            // Returns false on any failure instead of throwing, and callers treat false as "not
            // persisted".
            Path temporary;
            Path lockPath;
            try {
               Path path = this.journalPath();
               temporary = path.resolveSibling("pending-errors.tmp");
               lockPath = path.resolveSibling("pending-errors.lock");
            } catch (RuntimeException e) {
               return false;
            }

            try (FileChannel lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
               // The lock file is opened without following symlinks and must be a regular file.
               if (!Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS)) {
                  return false;
               }

               // Refuse a lock file that is hard-linked elsewhere
               try {
                  if (((Number)Files.getAttribute(lockPath, "unix:nlink", LinkOption.NOFOLLOW_LINKS)).intValue() != 1) {
                     return false;
                  }
               } catch (UnsupportedOperationException e) {
                  // no unix attributes on this platform
               }

               try {
                  // Only the owner may read or write the lock file, where POSIX permissions are
                  // supported.
                  Files.setPosixFilePermissions(lockPath, PosixFilePermissions.fromString("rw-------"));
               } catch (UnsupportedOperationException e) {
                  // no POSIX permissions on this platform
               }

               // tryLock does not block; if another process holds the lock, the write is skipped
               // and false is returned.
               try (FileLock fileLock = lockChannel.tryLock()) {
                  if (fileLock == null) {
                     return false;
                  }

                  try {
                     byte[] data = this.serialize();
                     if (data.length > 131072) {
                        return false;
                     }

                     // The old temporary file is deleted first so createFile makes a new one, and
                     // createFile fails rather than reuse a file that reappears in between.
                     Files.deleteIfExists(temporary);
                     Files.createFile(temporary);

                     try {
                        Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------"));
                     } catch (UnsupportedOperationException e) {
                        // no POSIX permissions on this platform
                     }

                     try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer = ByteBuffer.wrap(data);

                        while (buffer.hasRemaining()) {
                           channel.write(buffer);
                        }

                        // Data and metadata are forced to disk before the move, so the renamed
                        // journal is complete.
                        channel.force(true);
                     }

                     try {
                        // An atomic rename replaces the journal in one step; where that is
                        // unsupported a plain replacing move is used.
                        Files.move(temporary, this.journalPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                     } catch (AtomicMoveNotSupportedException e) {
                        Files.move(temporary, this.journalPath(), StandardCopyOption.REPLACE_EXISTING);
                     }

                     return true;
                  } finally {
                     // Removes any leftover temporary file after a failure; after a successful
                     // move there is none.
                     Files.deleteIfExists(temporary);
                  }
               }
            } catch (Exception e) {
               return false;
            }
         }

         // Version 7 UUID: 48-bit millisecond timestamp, version nibble, random bits
         private static String newArtifactId(long createdMillis) {
            UUID random = UUID.randomUUID();
            // For example, the creation time is masked to 48 bits and shifted into the top of the
            // high word, version 7 goes into bits 12 to 15, and 12 random bits fill the rest; the
            // low word comes from a random UUID. load reverses this with getMostSignificantBits()
            // >>> 16 == created_ms.
            long high = (createdMillis & 0xffffffffffffL) << 16 | 0x7000L | random.getMostSignificantBits() & 0xfffL;
            return new UUID(high, random.getLeastSignificantBits()).toString();
         }
      }

      /**
       * The performance sample held in pendingSample; createdNanos is the sample's end time, and
       * condition is checked again just before sending.
       */
      private static final class PendingSample {
         final JsonValue sample;
         final long startNanos;
         final long createdNanos;
         final BooleanSupplier condition;

         PendingSample(JsonValue sample, long startNanos, long createdNanos, BooleanSupplier condition) {
            this.sample = sample;
            this.startNanos = startNanos;
            this.createdNanos = createdNanos;
            this.condition = condition;
         }
      }
   }
}
