/*
 * Contract for music backends: play raw track bytes, stop, and set attenuated volume.
 */
package com.alrevia.xyren.client.model.music;

public interface MusicPlayer {
	void play(byte[] music);

	void stop();

	void setVolume(int attenuation, int volume);
}
