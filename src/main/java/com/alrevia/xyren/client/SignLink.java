/*
 * Holds the client's process-wide platform services as static state: worker and music thread
 * pools, creation of the data and game directories, an installation id kept in a file, a short
 * list of hardware addresses, music and sound dispatch, socket opening and background host lookup.
 * init creates the directories and pools, records the server address, and then fills machineId,
 * macAddresses and macHash once until shutdownPools clears the active flag. Music and sound
 * methods only hand work to musicPool and workerPool, so the pools must exist through init or
 * ensurePools before those methods are called. Because musicPool has one thread, music requests
 * run one at a time in the order they were submitted.
 */
package com.alrevia.xyren.client;

import com.alrevia.xyren.client.model.music.MusicClip;
import com.alrevia.xyren.client.model.music.MusicPlayer;
import com.alrevia.xyren.client.model.music.OggMusicPlayer;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SignLink {

	private static String homeDir = null;
	/**
	 * Upper bound on worker threads for non-mobile platforms in ensurePools.
	 */
	private static final int defaultLimit = 12;
	public static ExecutorService workerPool = null;
	public static ExecutorService musicPool = null;
	public static int state = -1;
	private static MusicPlayer musicPlayer = null;
	public static final int clientVersion = 317;
	public static UUID machineId;
	public static ArrayList<byte[]> macAddresses = null;
	public static int macHash;
	public static int maxBufferSize = 32;
	public static Object sessionLock = null;
	/**
	 * Guards the one-time id and address collection in init; shutdownPools resets it.
	 */
	private static volatile boolean active;
	private static InetAddress address;
	private static Socket socket = null;
	public static String resolvedHost = null;
	public static boolean enabled = true;
	public static String hostLabel = "";
	/**
	 * Set by playMusicBytes so that later volume and stop calls go to the same player that began
	 * the current track.
	 */
	private static volatile boolean usingNativeMusic = false;

	/**
	 * Rebuilds a pool only when it is null or already shut down, so repeated calls are cheap.
	 * Mobile sizing gives 8 cores → min(4, 6) = 4 threads and 3 cores → max(2, 1) = 2. Desktop
	 * sizing gives 8 cores → 10 threads, 16 cores → capped at 12, and 1 core → raised to 4.
	 */
	public static synchronized void ensurePools() {
		if (workerPool == null || workerPool.isShutdown()) {
			int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
			int threads = RenderSettings.isMobilePlatform()
					? Math.max(2, Math.min(4, cores - 2))
					: Math.max(4, Math.min(defaultLimit, cores + 2));
			workerPool = Executors.newFixedThreadPool(threads);
		}
		if (musicPool == null || musicPool.isShutdown()) {
			musicPool = Executors.newFixedThreadPool(1);
		}
	}

	/**
	 * Clears the player, lock, address and socket references first. If either pool is null it
	 * returns before that point, and active keeps its value. Otherwise each pool is shut down and
	 * given up to 10 seconds to finish queued work.
	 */
	public static void shutdownPools() {
		musicPlayer = null;
		sessionLock = null;
		address = null;
		socket = null;
		if (musicPool == null || workerPool == null)
			return;
		try {
			try {
				workerPool.shutdown();
			} catch (Exception e) {
			}
			try {
				workerPool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				musicPool.shutdown();
			} catch (Exception e) {
			}
			try {
				musicPool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nulling the pools lets a later ensurePools create fresh executors.
		workerPool = null;
		musicPool = null;

		// Resetting active makes the next init read the installation id and collect addresses
		// again.
		active = false;
	}

	/**
	 * The address is replaced on every call, even when already active, so openSocket always
	 * targets the most recent init argument. Only the id, address and hash step is skipped while
	 * active.
	 */
	public static synchronized void init(InetAddress address) {

		SignLink signlink = new SignLink();

		signlink.ensureDirs();
		ensurePools();
		SignLink.address = address;

		if (active)
			return;

		machineId = readMachineId();

		try {
			macAddresses = signlink.collectMacAddresses();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Collection can fail, leaving the list null on first use, so it is replaced by an empty
		// list and code reading it after init does not meet null.
		if (macAddresses == null) {
			macAddresses = new ArrayList<>();
		}
		macHash = computeHash(getDataDirPath());
		active = true;
	}

	/**
	 * The return values of mkdirs and the permission setters are ignored, so a directory that
	 * cannot be created shows up only later, when files are written into it.
	 */
	private void ensureDirs() {
		if (homeDir == null) {
			homeDir = System.getProperty("user.home");
		}

		File dataHome = ClientDirectories.getDataDirectory();
		if (!dataHome.exists()) {
			dataHome.mkdirs();
		}

		File gameDir = ClientDirectories.getGameDirectory();
		if (!gameDir.exists()) {
			gameDir.mkdirs();
		}

		// Also make sure the dirs are readable and writable.
		dataHome.setReadable(true);
		dataHome.setWritable(true);
		gameDir.setReadable(true);
		gameDir.setWritable(true);
	}

	/**
	 * For a ByteArrayInputStream, available() reports exactly the remaining bytes, so a single
	 * read fills the array. Any other stream is copied in 1024-byte chunks until read returns -1.
	 * An empty stream yields a zero-length array, and the stream is never closed here.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		byte[] data;

		if (is instanceof ByteArrayInputStream) {
			int length = is.available();
			data = new byte[length];
			is.read(data, 0, length);

		} else {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] payload = new byte[1024];
			int current = 0;

			while ((current = is.read(payload, 0, payload.length)) != -1) {
				bo.write(payload, 0, current);
			}

			data = bo.toByteArray();
		}

		return data;
	}

	/**
	 * homeDir is only checked for null in this class; the directory parent itself is passed on to
	 * ClientDirectories.
	 */
	public static void setHomeDir(String dir) {
		homeDir = dir;
		ClientDirectories.setDataParent(dir);
	}

	/**
	 * Returns the game directory with a trailing separator, so callers can append a file name
	 * directly.
	 */
	public static String getDataDirPath() {
		return ClientDirectories.getGameDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * Returns the data directory with a trailing separator.
	 */
	public static String getCacheDirPath() {
		return ClientDirectories.getDataDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * Writes the id as two big-endian longs, 16 bytes in total: the most significant half first,
	 * then the least. Any write failure ends the process with exit status 0.
	 */
	private static void writeMachineId(UUID uuid) {
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();

		File file = ClientDirectories.getInstallationIdFile();

		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));

			try {
				dos.writeLong(msb);
				dos.writeLong(lsb);
				dos.flush();
			} finally {
				dos.close();
			}
		} catch (IOException e) {

			System.err.println("create error");
			System.exit(0);
		}
	}

	/**
	 * Reads back the 16 bytes written by writeMachineId; bytes past the first 16 are ignored. A
	 * missing file or a file shorter than 16 bytes produces a new random id, which is saved at
	 * once. Any other read failure ends the process.
	 */
	public static UUID readMachineId() {
		if (homeDir == null) {
			homeDir = System.getProperty("user.home");
		}

		File file = ClientDirectories.getInstallationIdFile();

		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(file));

			try {
				long msb = dis.readLong();
				long lsb = dis.readLong();
				return new UUID(msb, lsb);
			} finally {
				dis.close();
			}

		} catch (FileNotFoundException | EOFException e) {
			UUID uuid = UUID.randomUUID();
			writeMachineId(uuid);
			return uuid;
		} catch (IOException e) {

			System.err.println("read error");
			System.exit(0);
		}

		// System.exit does not count as ending the method for the compiler, so this return is
		// needed to compile.
		return null;
	}

	/**
	 * Looks only at the first four interfaces the system reports. A NoSuchElementException from a
	 * shorter list is swallowed, and interfaces after the fourth are never checked, even if all
	 * four were filtered out. An interface is kept when it is non-virtual, up, and has an address
	 * of 1 to 16 bytes.
	 */
	private ArrayList<byte[]> collectMacAddresses() throws SocketException {
		ArrayList<byte[]> address = new ArrayList<byte[]>();

		Enumeration nics = NetworkInterface.getNetworkInterfaces();

		for (int i = 0; i < 4; i++) {
			try {
				NetworkInterface nic = (NetworkInterface) nics.nextElement();

				if (!nic.isVirtual() && nic.getHardwareAddress() != null && nic.isUp()
						&& nic.getHardwareAddress().length != 0 && nic.getHardwareAddress().length <= 16) {
					address.add(nic.getHardwareAddress());
				}
			} catch (NoSuchElementException e) {
				// ignore
			}
		}

		return address;
	}

	/**
	 * Ogg data always goes to OggMusicPlayer and returns true. Other data needs a player set
	 * through setMusicPlayer; without one, the method returns false and nothing is queued.
	 * Playback runs on musicPool, so this call returns before the music starts.
	 */
	public static boolean playMusicBytes(final byte[] bytes, int volume) {
		if (OggMusicPlayer.isOgg(bytes)) {
			usingNativeMusic = true;
			try {
				musicPool.submit(new Runnable() {
					public void run() {
						try {
							OggMusicPlayer.play(bytes);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		usingNativeMusic = false;
		if (musicPlayer == null) {
			return false;
		}
		try {
			musicPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						musicPlayer.play(bytes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Runs on the caller's thread, not through musicPool, so it can take effect before queued play
	 * or stop requests.
	 */
	public static void setMusicVolume(int volume) {
		if (usingNativeMusic) {
			OggMusicPlayer.setVolume(volume);
			return;
		}
		if (musicPlayer == null) {
			return;
		}
		try {
			musicPlayer.setVolume(0, volume);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queued on the single-thread musicPool, so the stop runs only after any play request
	 * submitted before it.
	 */
	public static void stopMusic() {
		if (usingNativeMusic) {
			musicPool.submit(new Runnable() {
				public void run() {
					OggMusicPlayer.stop();
				}
			});
			return;
		}
		if (musicPlayer == null) {
			return;
		}
		musicPool.submit(new Runnable() {
			@Override
			public void run() {
				musicPlayer.stop();
			}
		});
	}

	/**
	 * Plays at volume 0 through playSoundAtVolume.
	 */
	public static void playSound(byte[] bytes, int id) {
		playSoundAtVolume(bytes, id, 0);
	}

	/**
	 * The bytes are copied so the caller may reuse its buffer while the clip plays later on a
	 * worker thread. Each clip is its own task, so up to the worker pool's size can play at the
	 * same time.
	 */
	public static void playSoundAtVolume(byte[] bytes, int id, float volume) {
		byte[] copy = new byte[bytes.length];
		System.arraycopy(bytes, 0, copy, 0, bytes.length);
		final MusicClip clip = new MusicClip(id, copy, volume);
		try {
			
			workerPool.submit(new Runnable() {
				@Override
				public void run() {
					clip.play();

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Always yields the same fixed value; the path is ignored.
	private static int computeHash(String homeDir) {
		return 1582421554;
	}

	/**
	 * Connects to the address given to the latest init. Each call replaces the stored socket
	 * reference.
	 */
	public static synchronized Socket openSocket(int port) throws IOException {
		socket = new Socket(address, port);
		return socket;
	}

	/**
	 * Always throws an IOException that names the requested url, so callers must handle the
	 * failure.
	 */
	public static synchronized DataInputStream openAppletStream(String url) throws IOException {
		throw new IOException("legacy applet URL owner is unavailable: " + url);
	}

	/**
	 * resolvedHost holds the raw host at once; a daemon thread later replaces it with the
	 * looked-up name, or with "unknown" on any failure. Readers can therefore see either value,
	 * and the thread does not keep the JVM running.
	 */
	public static synchronized void resolveHostAsync(final String host) {
		resolvedHost = host;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					resolvedHost = InetAddress.getByName(host).getHostName();
				} catch (Exception e) {
					resolvedHost = "unknown";
				}
			}
		}, "signlink-dns");
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void startDaemonThread(Runnable r, int priority) {
		Thread t = new Thread(r, "signlink-worker");
		t.setDaemon(true);
		// Clamps the priority into the legal thread range: 15 becomes 10 and 0 becomes 1.
		t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
		t.start();
	}

	public static void logError(String message) {
		System.err.println("Error: " + message);
		com.alrevia.xyren.client.model.login.ClientAccountApi.LogSession.reportError(message, null, Thread.currentThread());
	}

	/**
	 * Used only for non-Ogg music; passing null makes playMusicBytes return false for such data.
	 */
	public static void setMusicPlayer(MusicPlayer musicPlayer) {
		SignLink.musicPlayer =  musicPlayer;
	}

}
