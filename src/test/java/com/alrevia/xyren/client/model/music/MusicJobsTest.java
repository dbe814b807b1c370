/*
 * Checks that music buffers given to SignLink reach the right playback path. The audio backend is
 * replaced by a proxy whose Music records each call. An Ogg-headed buffer must then loop, play,
 * take a volume change and be disposed on stop. Once a MidiMusicPlayer is installed, a MIDI-headed
 * buffer must put its volume on that player. The call list is thread-safe and the checks poll,
 * since the effects may arrive from SignLink's music pool.
 */
package com.alrevia.xyren.client.model.music;

import com.alrevia.xyren.client.SignLink;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Music started through SignLink: Ogg goes to the audio backend's music, MIDI to the MIDI player. */
class MusicJobsTest {
    /**
     * Polls every 20 ms for up to 200 tries, about 4 seconds, then asserts once more so a timeout
     * fails instead of passing silently.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void oggAndMidiMusicWithVolume() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Records what the client asks of the audio backend (this machine has no audio device).
        Music music = (Music) Proxy.newProxyInstance(Music.class.getClassLoader(), new Class<?>[] {Music.class}, (proxy, method, args) -> {
            // Stores the name plus first argument, e.g. "setVolume 0.2"; calls without arguments
            // such as "play" are stored by name alone.
            calls.add(method.getName() + (args == null ? "" : " " + args[0]));
            // Primitive returns need a non-null value or unboxing would throw, so boolean gets
            // false and float gets 0.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == float.class ? 0f : null;
        });
        Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {Audio.class},
                (proxy, method, args) -> method.getName().equals("newMusic") ? music : null);
        try {
            SignLink.ensurePools();
            assertTrue(SignLink.playMusicBytes(new byte[] {'O', 'g', 'g', 'S', 0, 2}, 255));
            await(() -> calls.contains("play"));
            assertTrue(calls.contains("setLooping true"));
            SignLink.setMusicVolume(51);
            // 51 out of 255 gives 0.2, so the last recorded call carries the scaled volume.
            assertEquals("setVolume 0.2", calls.get(calls.size() - 1));
            SignLink.stopMusic();
            await(() -> calls.contains("dispose"));

            MidiMusicPlayer midi = new MidiMusicPlayer();
            SignLink.setMusicPlayer(midi);
            assertTrue(SignLink.playMusicBytes(new byte[] {'M', 'T', 'h', 'd'}, 255));
            SignLink.setMusicVolume(127);
            assertEquals(127, midi.getVolume());
            assertEquals(4, midi.volumeStep());
            SignLink.musicPool.submit(() -> { }).get(); // the MIDI play has run before the player is removed
        } finally {
            // Clears the globals so later tests see neither the proxy backend nor the MIDI player.
            Gdx.audio = null;
            SignLink.setMusicPlayer(null);
        }
    }
}
