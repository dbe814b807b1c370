package com.alrevia.xyren.client.model.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

/**
 * Plays Ogg Vorbis music through libGDX's {@link Music}. Only one track plays at a
 * time; starting a new track stops the current one.
 */
public final class OggMusicPlayer {

	/** "OggS" marker - cheap way to skip non-Ogg payloads. */
	public static boolean isOgg(byte[] bytes) {
		return bytes != null
			&& bytes.length >= 4
			&& bytes[0] == 'O'
			&& bytes[1] == 'g'
			&& bytes[2] == 'g'
			&& bytes[3] == 'S';
	}

	private static Music currentMusic;
	/**
	 * Kept across tracks; each new track starts at this level.
	 */
	private static int volume = 255;

	private OggMusicPlayer() {
	}

	/**
	 * Starts looping playback of an Ogg track, replacing any current track. Data that is
	 * not Ogg, or a missing audio backend, is ignored.
	 */
	public static synchronized void play(byte[] oggBytes) {
		// Data that is not Ogg returns before stop(), so the current track keeps playing.
		if (!isOgg(oggBytes) || Gdx.audio == null) return;
		stop();
		Music m = null;
		try {
			m = Gdx.audio.newMusic(ByteArrayFileHandle.createHandle(oggBytes, "ogg", "music"));
			m.setLooping(true);
			m.setVolume(toGain(volume));
			m.play();
			currentMusic = m;
		} catch (RuntimeException ex) {
			// Playback failures are logged and leave no current track.
			System.err.println("[OggMusicPlayer] play failed: " + ex.getMessage());
			if (m != null) {
				try {
					m.dispose();
				} catch (RuntimeException ignored) {
				}
			}
			currentMusic = null;
		}
	}

	public static synchronized void stop() {
		if (currentMusic != null) {
			try {
				currentMusic.stop();
				currentMusic.dispose();
			} catch (RuntimeException ignored) {
			}
			// Cleared even when stop or dispose throws.
			currentMusic = null;
		}
	}

	/** Sets the volume on a 0-255 scale; values outside are clamped. */
	public static synchronized void setVolume(int v) {
		volume = v < 0 ? 0 : (v > 255 ? 255 : v);
		if (currentMusic != null) {
			try {
				currentMusic.setVolume(toGain(volume));
			} catch (RuntimeException ignored) {
			}
		}
	}

	private static float toGain(int v) {
		// 255 gives full gain 1.0; 128 gives about 0.5.
		return v / 255f;
	}
}
