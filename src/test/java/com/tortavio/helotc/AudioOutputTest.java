/*
 * Decodes what the audio generator writes while the app is driven through its controls. It expects
 * silent buffers while idle, command words with a valid checksum once the throttle is up, silence
 * after the idle timeout, the music volume held at its maximum, and no more writes after pause.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;

public class AudioOutputTest extends LaunchedApp {

	private int commandCount() {
		// Read under the list's own lock, the same lock the list is guarded by elsewhere.
		synchronized (commands) {
			return commands.size();
		}
	}

	@Test
	public void commandsStreamWhileResumedAndGoSilentWhenIdle() throws Exception {
		launchReturning();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		int cap = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(cap, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue("nothing to send yet", Host.waitFor(() -> commandCount() > 5) && lastCommand() == null);

		raiseThrottle(106);
		Command command = awaitCommand(c -> c.throttle() == 23);
		assertFalse(command.missiles);
		assertEquals("channel A is sent as 1", 1, command.channel());
		assertEquals(8, command.yaw());
		assertEquals(8, command.pitch());
		int word = command.word & ~0xF;
		// Checksum: sum the four bytes of the word with its low nibble cleared; bits 4..7 of that
		// sum must equal the low nibble, so a byte sum of 0x1A7 needs 0xA.
		int sum = (word & 0xFF) + ((word >> 8) & 0xFF) + ((word >> 16) & 0xFF) + ((word >>> 24) & 0xFF);
		assertEquals("checksum", (sum & 0xF0) >> 4, command.word & 0xF);

		idleThrottle();
		assertTrue("silent after the idle timeout", Host.waitFor(() -> lastCommand() == null));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, cap / 2, 0);
		assertTrue("the volume is held at the cap",
				Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == cap, 3000));

		pause();
		int written = commandCount();
		Host.waitFor(() -> false, 300);
		int afterPause = commandCount();
		Host.waitFor(() -> false, 300);
		// One buffer may still be in flight when pause is called; after that the count must not
		// move.
		assertTrue("stops on pause", afterPause - written <= 1 && commandCount() == afterPause);
	}
}
