/*
 * Plays MIDI through the Java Sound sequencer while controlling channel volume. The sequencer's
 * transmitter is wired to this object, so every outgoing message passes through send. send
 * rescales channel volume controllers by a master level before forwarding them to the system
 * receiver. playSequence stops, swaps and restarts the sequence, fading volume out and in by
 * stepping setVolume with 80 ms sleeps on the calling thread. Nothing reaches the output until
 * openSequencer has succeeded.
 */
package com.alrevia.xyren.client.model.music;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

public class MidiMusicPlayer implements MusicPlayer, Receiver {
	/**
	 * Level last requested through setVolume or fadeIn. It stays 0 until set, so play then starts
	 * silent and skips the fade-in.
	 */
	private int volume = 0;
	/**
	 * Master scale: computeChannelVolume multiplies by it and shifts right by 8, so 256 leaves a
	 * channel level unchanged.
	 */
	private int masterVolume;
	/**
	 * 14-bit channel levels as the sequence set them, coarse in bits 7 to 13 and fine in bits 0 to
	 * 6; 12800 is coarse 100, fine 0.
	 */
	private final int[] channelVolumes = new int[16];

	private Sequencer sequencer;
	private Receiver outputReceiver;

	public MidiMusicPlayer() throws Exception {
		resetChannelVolumes();
	}

	/** Opens an unconnected sequencer and keeps the default receiver as the output for its messages. */
	private synchronized void openSequencer() throws MidiUnavailableException {
		// Opened lazily and only once; later calls return at once.
		if (sequencer != null) {
			return;
		}
		Receiver sink = MidiSystem.getReceiver();
		Sequencer seq = null;
		boolean opened = false;
		// If any step throws, the finally block closes whatever was obtained, including the system
		// receiver. It leaves both fields null so a later call can retry.
		try {
			seq = MidiSystem.getSequencer(false);
			// The sequencer's output passes through this receiver before reaching the sink.
			seq.getTransmitter().setReceiver(this);
			seq.open();
			outputReceiver = sink;
			sequencer = seq;
			opened = true;
			resetControllers(-1);
		} finally {
			if (!opened) {
				outputReceiver = null;
				sequencer = null;
				try {
					if (seq != null) {
						seq.close();
					}
				} finally {
					sink.close();
				}
			}
		}
	}

	@Override
	public synchronized void setVolume(int attenuation, int volume) {
		this.volume = volume;
		scaleVolume(attenuation, volume, -1);
	}

	public int getVolume() {
		return this.volume;
	}

	/**
	 * Fade step size: levels 31, 63, 127 and 255 get steps of 1, 2, 4 and 8, so each fade takes 32
	 * steps; any other level steps by 1.
	 */
	public int volumeStep() {
		if (this.volume == 31) {
			return 1;
		}else if (this.volume == 63) {
			return 2;
		}else if (this.volume == 127) {
			return 4;
		}else if (this.volume == 255) {
			return 8;
		}else {
			return 1;
		}
	}

	@Override
	public void play(byte[] music) {
		try {
			final Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(music));
			playSequence(sequence, true, this.volume);
		} catch (final InvalidMidiDataException ex) {
			ex.printStackTrace();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	public void playSequence(Sequence sequence, boolean loop, int volume) {
		try {
			openSequencer();
			// stop fades out and silences the current track before the sequence is replaced, which
			// blocks for the length of the fade.
			this.stop();
			sequencer.setSequence(sequence);
			sequencer.setLoopCount(loop ? Sequencer.LOOP_CONTINUOUSLY : 0);
			scaleVolume(0, 0, -1); // start silent; fadeIn raises the volume
			sequencer.start();
			this.fadeIn(volume);
		} catch (InvalidMidiDataException ex) {
			System.out.println("[MidiPlayer] Invalid MIDI sequence: " + ex);
		} catch (final MidiUnavailableException ex) {
			System.out.println("[MidiPlayer] MIDI backend unavailable: " + ex);
		}
	}

	private void fadeOut() {
		int oldVolume = this.getVolume();
		if (oldVolume <= 0) {
			return;
		}

		int step = this.volumeStep();
		// For example, from 127 with step 4 this sets 127, 123 and so on down to 3; the call after
		// the loop then sets 0.
		for(int newVolume = oldVolume; newVolume >= 0; newVolume -= step) {
			this.setVolume(0, newVolume);
			try {
				Thread.sleep(80L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		this.setVolume(0, 0);
		// The field is restored after the fade so the old level is still known as the target for
		// the next playback.
		this.volume = oldVolume;
	}

	private void fadeIn(int volume) {
		if (volume <= 0) {
			return;
		}

		int step = this.volumeStep();
		// Blocks the caller about 80 ms per step; a fade to 255 takes 32 steps, roughly 2.6
		// seconds.
		for(int newVolume = 0; newVolume <= volume; newVolume += step) {
			this.setVolume(0, newVolume);
			try {
				Thread.sleep(80L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		this.setVolume(0, volume);
		this.volume = volume;
	}

	@Override
	public void stop() {
		if (sequencer == null) {
			return;
		}

		if (this.volume > 0) {
			this.fadeOut();
		}

		sequencer.stop();
		resetControllers(-1);
	}

	public synchronized void setMasterVolume(int volume) {
		applyMasterVolume(volume, -1);
	}

	private void resetControllers(long timestamp) {
		// Status 176 + channel is Control Change on that channel. Controller 123 is all notes off,
		// 120 all sound off, 121 reset controllers, and 0 and 32 set bank select to 0. Status 192
		// + channel is then a program change to program 0.
		for (int j = 0; j != 16; j++) {
			sendShortMessage(176 + j, 123, 0, timestamp);
		}
		for (int j = 0; j != 16; j++) {
			sendShortMessage(176 + j, 120, 0, timestamp);
		}
		for (int j = 0; j != 16; j++) {
			sendShortMessage(176 + j, 121, 0, timestamp);
		}
		for (int j = 0; j != 16; j++) {
			sendShortMessage(176 + j, 0, 0, timestamp);
		}
		for (int j = 0; j != 16; j++) {
			sendShortMessage(176 + j, 32, 0, timestamp);
		}
		for (int j = 0; j != 16; j++) {
			sendShortMessage(192 + j, 0, 0, timestamp);
		}
	}

	private void sendShortMessage(int status, int data1, int data2, long timestamp) {
		// Messages are dropped silently before the sequencer is open or after opening failed.
		if (outputReceiver == null) {
			return;
		}
		try {
			ShortMessage message = new ShortMessage();
			message.setMessage(status, data1, data2);
			outputReceiver.send(message, timestamp);
		} catch (InvalidMidiDataException ignored) {
		}
	}

	public void release() {
		if (sequencer != null) {
			sequencer.close();
		}
		if (outputReceiver != null) {
			outputReceiver.close();
		}
	}

	/**
	 * Sets the master scale and also discards any channel levels the sequence sent, resetting
	 * every channel to 12800 before resending.
	 */
	private void applyMasterVolume(int volume, long timestamp) {
		this.masterVolume = volume;
		resetChannelVolumes();
		applyChannelVolumes(timestamp);
	}

	private void applyChannelVolumes(long timestamp) {
		for (int channel = 0; channel != 16; channel++) {
			int channelVolume = computeChannelVolume(channel);
			// The 14-bit result is split into controller 7 (coarse, upper 7 bits) and controller
			// 39 (fine, lower 7 bits).
			sendShortMessage(176 + channel, 7, channelVolume >>> 7, timestamp);
			sendShortMessage(176 + channel, 39, channelVolume & 127, timestamp);
		}
	}

	private void scaleVolume(int attenuation, int volume, long timestamp) {
		// Scales by 0.1 raised to attenuation / 2000 and rounds. For example, volume 255 gives 255
		// at attenuation 0 and 26 at 2000. Nothing is resent when the result equals the current
		// master scale.
		int channelVolume = (int) (volume * Math.pow(0.1, attenuation * 0.0005) + 0.5);
		if (masterVolume == channelVolume) {
			return;
		}
		masterVolume = channelVolume;
		applyChannelVolumes(timestamp);
	}

	private int computeChannelVolume(int channel) {
		int volume = channelVolumes[channel];
		// Geometric mean of the level and the level scaled by master / 256. With level 12800 and
		// master 64, the inner value is 3200 and sqrt(12800 * 3200) = 6400.
		return (int) (Math.sqrt(volume * (volume * this.masterVolume >>> 8)) + 0.5);
	}

	private void resetChannelVolumes() {
		for (int i = 0; i != 16; i++) {
			channelVolumes[i] = 12800;
		}
	}

	private boolean interceptVolumeMessage(int status, int data1, int data2, long timestamp) {
		if ((status & 240) == 176) {
			// Controller 121 is forwarded first. The channel's level then returns to 12800 and the
			// rescaled level is sent, so the reset cannot bypass the master scale.
			if (data1 == 121) {
				sendShortMessage(status, data1, data2, timestamp);
				int channel = status & 15;
				channelVolumes[channel] = 12800;
				int channelVolume = computeChannelVolume(channel);
				sendShortMessage(status, 7, channelVolume >>> 7, timestamp);
				sendShortMessage(status, 39, channelVolume & 127, timestamp);
				return true;
			}
			if (data1 == 7 || data1 == 39) {
				int channel = status & 15;
				if (data1 == 7) {
					// Coarse (7) replaces bits 7 to 13 and keeps the fine bits. Fine (39) keeps
					// the coarse bits, since 16256 masks exactly bits 7 to 13.
					channelVolumes[channel] = (channelVolumes[channel] & 127) | (data2 << 7);
				} else {
					channelVolumes[channel] = (channelVolumes[channel] & 16256) | data2;
				}
				int channelVolume = computeChannelVolume(channel);
				sendShortMessage(status, 7, channelVolume >>> 7, timestamp);
				sendShortMessage(status, 39, channelVolume & 127, timestamp);
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void send(MidiMessage message, long timestamp) {
		// Messages from the sequencer are forwarded to the output; channel-volume
		// changes are intercepted and rescaled first.
		if (outputReceiver == null) {
			return;
		}
		byte[] msg = message.getMessage();
		// Messages shorter than three bytes, and any that are not intercepted, go to the output
		// unchanged.
		if (msg.length < 3 || !interceptVolumeMessage(msg[0], msg[1], msg[2], timestamp)) {
			outputReceiver.send(message, timestamp);
		}
	}

	@Override
	public void close() {
		// no-op; release() frees the sequencer and output receiver.
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			this.release();
		} finally {
			super.finalize();
		}
	}
}
