/*
 * Checks the two command encodings directly, with no activity launched. active builds a generator
 * and a ControlValues with its activeCounter set. send runs a producer's buildPattern and then its
 * fillBuffer. It packs the samples little-endian, as the audio track would receive them, and
 * decodes them with Command. The last buffer stays in a static field so tests can check its length
 * and the sign of its samples. The tests assert the fields, the classic checksum, the missiles
 * CRC, silence after idle throttle, and one-shot flags.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTDeviceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the two command encodings that the audio output rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProducerTest {

	private static HeloAudioGenerator.ControlValues active() {
		Context app = RuntimeEnvironment.getApplication();
		HeloAudioGenerator generator = new HeloAudioGenerator(app, new GTDeviceManager(app), 0, 0);
		HeloAudioGenerator.ControlValues cv = generator.new ControlValues();
		cv.activeCounter = 10;
		return cv;
	}

	/**
	 * Shared by send and the tests; it holds the samples of the latest send only.
	 */
	private static short[] buffer;

	private static Command send(HeloAudioGenerator.RCProductAudioProducer producer, HeloAudioGenerator.ControlValues cv) {
		producer.buildPattern(cv);
		buffer = producer.fillBuffer(cv);
		// Two bytes per 16-bit sample, low byte first.
		ByteBuffer bytes = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(buffer);
		return Command.decode(bytes.array());
	}

	@Test
	public void classicWordCarriesTheFieldsAndTheChecksum() {
		ClassicAudioProducer classic = new ClassicAudioProducer(false);
		HeloAudioGenerator.ControlValues cv = active();
		assertEquals(0x80884004, send(classic, cv).word);
		assertEquals("one frame of channel A", 6835 + 97 + 32 * 48, buffer.length);

		cv.yawValue = 0.1f;
		cv.pitchValue = -1f;
		cv.channel = 2;
		cv.throttleValue = 1f;
		Command command = send(classic, cv);
		assertEquals("inside the dead zone", 8, command.yaw());
		assertEquals("full back", 1, command.pitch());
		assertEquals("pitch beyond 0.5 takes one off the throttle", 94, command.throttle());
		assertEquals(3, command.channel());
		int word = command.word & ~0xF;
		// The checksum is taken over the word with its low nibble cleared: the four bytes are
		// summed, and the upper nibble of the sum's low byte must equal that nibble; bytes 0x12,
		// 0x34, 0x56 and 0x78 sum to 0x114, which gives 1.
		int sum = (word & 0xFF) + ((word >> 8) & 0xFF) + ((word >> 16) & 0xFF) + ((word >>> 24) & 0xFF);
		assertEquals((sum & 0xF0) >> 4, command.word & 0xF);
	}

	@Test
	public void classicGoesSilentOnTheTenthIdleCommandOnly() {
		ClassicAudioProducer classic = new ClassicAudioProducer(true);
		HeloAudioGenerator.ControlValues cv = active();
		cv.throttleValue = 0.3f;
		for (int i = 0; i < 20; i++) {
			assertNotNull(send(classic, cv));
		}
		// Only the producer built with true is checked here: its first sample is negative.
		assertTrue("out of phase pulses swing negative", buffer[0] < 0);
		cv.throttleValue = 0f;
		// Nine idle sends still give commands; the tenth decodes to null, a silent buffer.
		for (int i = 0; i < 9; i++) {
			assertNotNull(send(classic, cv));
		}
		assertNull(send(classic, cv));
	}

	/** The remainder of the word divided by x^3 + x^2 + 1 over GF(2). */
	private static int crcRemainder(int word) {
		// Widened as unsigned, so bit 31 does not sign-extend. For each set bit from 31 down to 3,
		// XOR with 1101 aligned under it clears that bit and leaves a three-bit remainder, which
		// is zero only for a multiple of the polynomial.
		long value = word & 0xFFFFFFFFL;
		for (int bit = 31; bit >= 3; bit--) {
			if (((value >> bit) & 1) != 0) {
				value ^= 0b1101L << (bit - 3);
			}
		}
		return (int) value;
	}

	@Test
	public void missilesWordCarriesTheFieldsAndTheCrc() {
		MissilesAudioProducer missiles = new MissilesAudioProducer(false, HeloAudioGenerator.kProductType_Missiles);
		HeloAudioGenerator.ControlValues cv = active();
		// Channels 0, 1 and 2 go out as 1, 2 and 0.
		int[] sent = { 1, 2, 0 };
		for (int channel = 0; channel < 3; channel++) {
			cv.channel = channel;
			Command command = send(missiles, cv);
			assertTrue(command.missiles);
			assertEquals(sent[channel], command.channel());
			assertEquals(0, crcRemainder(command.word));
		}

		cv.yawValue = 0.5f;
		cv.pitchValue = 1f;
		cv.throttleValue = 0.5f;
		// A single toggle count at index 1 sets 0x08 once; the next send with the same count no
		// longer carries it.
		cv.toggleActionCount[1] = 1;
		Command command = send(missiles, cv);
		assertEquals(10, command.yaw());
		assertEquals(1, command.pitch());
		assertEquals(46, command.throttle());
		assertEquals(32, command.trim());
		assertTrue(command.has(0x20));
		assertTrue(command.has(0x08));
		assertEquals(0, crcRemainder(command.word));
		assertTrue("the flag goes once per count", !send(missiles, cv).has(0x08));
	}
}
