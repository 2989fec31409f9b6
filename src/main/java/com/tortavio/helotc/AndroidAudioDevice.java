/*
 * Opens and starts the track once, in the constructor. writeSamples then converts each buffer of
 * shorts to bytes and hands it over with a blocking write.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The sound output that carries the command pulses to the infrared dongle in the headphone
 * jack: a streaming AudioTrack on the music stream, mono 16-bit PCM at 44,100 Hz.
 */
public class AndroidAudioDevice {
	private static final String TAG = "AndroidAudioDevice";
	private static final boolean D = false;

	private static final int kSampleRate = 44100;

	private AudioTrack mTrack;

	public AndroidAudioDevice(Context context) {
		// The smallest buffer the platform allows for this format, used as the track's buffer.
		int minSize = AudioTrack.getMinBufferSize(kSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, kSampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
		mTrack.play();
	}

	/**
	 * Writes the whole buffer, blocking until the track has room for it, which paces the
	 * generator's loop.
	 */
	public void writeSamples(short[] samples) {
		ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
		// Writes through a short view, so the byte buffer's own position stays 0 and the write
		// below starts at the first sample.
		bytes.asShortBuffer().put(samples);
		mTrack.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING);
	}
}
