/*
 * Turns captured PCM bytes back into a command by measuring runs of nonzero samples. The first run
 * is the sync that picks the protocol, and the next 32 are the bits, most significant first. The
 * accessors then cut fields out of the word for each protocol.
 */
package com.tortavio.helotc;

/**
 * One command word read back from the pulses of an audio buffer: the length of each loud run
 * tells a bit. Classic starts with a 97-sample sync, a 1 being a 13-sample pulse and a 0 a
 * 35-sample one; Missiles starts with a 71-sample sync, a 1 being 35 samples and a 0 18.
 */
final class Command {
	final boolean missiles;
	final int word;

	private Command(boolean missiles, int word) {
		this.missiles = missiles;
		this.word = word;
	}

	/** Null for a silent buffer. */
	static Command decode(byte[] pcm) {
		int[] runs = new int[34];
		int count = 0;
		int run = 0;
		// Two bytes make one 16-bit sample, which counts as loud if either byte is nonzero. A run
		// is counted only once silence ends it.
		for (int i = 0; i + 1 < pcm.length && count < runs.length; i += 2) {
			boolean loud = pcm[i] != 0 || pcm[i + 1] != 0;
			if (loud) {
				run++;
			} else if (run > 0) {
				runs[count++] = run;
				run = 0;
			}
		}
		if (count < 33) {
			return null;
		}
		// 80 lies between the 71- and 97-sample syncs; the 26 and 24 below split each protocol's
		// two pulse lengths the same way.
		boolean missiles = runs[0] < 80;
		int word = 0;
		for (int b = 1; b <= 32; b++) {
			boolean one = missiles ? runs[b] > 26 : runs[b] < 24;
			word = (word << 1) | (one ? 1 : 0);
		}
		return new Command(missiles, word);
	}

	int throttle() {
		return missiles ? (word >>> 25) & 0x7F : (word >>> 24) & 0x7F;
	}

	int yaw() {
		return missiles ? (word >> 14) & 0x1F : (word >> 20) & 0xF;
	}

	int pitch() {
		return missiles ? (word >> 19) & 0x3F : (word >> 16) & 0xF;
	}

	/** The channel field as sent: Classic sends channel + 1, Missiles 1, 2, 0. */
	int channel() {
		return missiles ? (word >> 6) & 0x3 : (word >> 14) & 0x3;
	}

	int trim() {
		return (word >> 8) & 0x3F;
	}

	@Override
	public String toString() {
		return (missiles ? "Missiles" : "Classic") + String.format(" %08x", word);
	}

	boolean has(int flag) {
		return (word & flag) != 0;
	}
}
