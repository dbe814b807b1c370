package com.alrevia.xyren.client.model.music;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/**
 * One sound effect handed to SignLink: the bytes of a sampled sound (such as WAV) played once,
 * with volume as a gain in decibels (0 leaves the sound as recorded).
 */
public final class MusicClip {
	private final int id;
	private final byte[] bytes;
	private final float volume;

	public MusicClip(int id, byte[] bytes, float volume) {
		this.id = id;
		this.bytes = bytes;
		this.volume = volume;
	}

	public void play() {
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
			Clip clip = AudioSystem.getClip();
			clip.open(stream);
			if (volume != 0 && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
				FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
				gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), volume)));
			}
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) clip.close();
			});
			clip.start();
		} catch (Exception e) {
			System.err.println("[MusicClip] sound " + id + " unavailable: " + e);
		}
	}
}
