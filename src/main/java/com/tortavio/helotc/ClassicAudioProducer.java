/*
 * Turns control values into a 32-bit command word, the word into a pulse pattern, and the pattern
 * into a square-wave PCM buffer. buildPattern packs throttle, yaw, pitch, channel, a toggle flag,
 * trim bits and a checksum, then writes the pulses into commandPattern. fillBuffer reads that
 * pattern, so it needs buildPattern to have run first. buildPattern also consumes one-shot fields
 * of ControlValues and counts down activeCounter while throttle is zero. Once activeCounter is 0,
 * fillBuffer returns silence.
 */
package com.tortavio.helotc;

public class ClassicAudioProducer implements HeloAudioGenerator.RCProductAudioProducer {

	private static final String TAG = "ClassicAudioProducer";
	private static final boolean D = false;
	private boolean bOutOfPhase;
	/**
	 * 66 entries: one sync pulse, two pulses for each of 32 bits, and one end marker.
	 */
	private static final int kPatternSize = 66;
	/**
	 * Indexed by cv.channel, so only channels 0 to 2 are valid. Once buildPattern has run, each
	 * bit's pair totals 48 samples, giving a pattern of 97 + 32 × 48 = 1633 samples.
	 */
	private static int[] sChannelSampleWidth = { 6835, 10363, 8599 };
	private static int[] sPulseSampleWidth = { 0, 97, 13, 35, 35, 13 };
	private int[] commandPattern;
	private static final int kThrottleRange = 95;
	private static final float kPitchYawThreshold = 0.20f;
	/**
	 * Seven steps cover the travel beyond the dead zone.
	 */
	private static final float kPitchYawStepSize = (1.0f - kPitchYawThreshold) / 7.0f;
	private static final float kPitchToThrottleThreshold = 0.50f;
    // Pulses
    private final static int eHeliPulse_End = 0;
    private final static int eHeliPulse_Sync = 1;
    private final static int eHeliPulse_OnHi = 2;
    private final static int eHeliPulse_OffHi = 3;
    private final static int eHeliPulse_OnLo = 4;
    private final static int eHeliPulse_OffLo = 5;
	
	
	public ClassicAudioProducer(boolean abOutOfPhase) {
		super();
		bOutOfPhase = abOutOfPhase;
		commandPattern = new int[kPatternSize];
	}

	@Override
	public void buildPattern(HeloAudioGenerator.ControlValues cv) {
		int patternIndex = 0;
		float pitchValue = cv.pitchValue;
		float yawValue = cv.yawValue;

		// Bit 31 is always set. Channels 0 to 2 become 1 to 3 in bits 14 and 15. Yaw goes in bits
		// 20 to 23, pitch in 16 to 19 and throttle from bit 24. Trim uses bits 8 and 9, toggle
		// uses bit 7 and the checksum uses bits 0 to 3.
		int commandData = 0x80000000;
		commandData |= (cv.channel+1) << 14;
		
		// A compensation value is only used when the stick is exactly zero, and it is cleared
		// after one use.
		if (yawValue == 0.0 && cv.yawCompensation != 0.0) {
			yawValue = cv.yawCompensation;
			cv.yawCompensation = 0.0f;
		}
		int yawCmd;

		// Use the yawValue to find the yaw command, +/- range : [1 - 15], 8 neutral
		if (yawValue <= -kPitchYawThreshold) {
			// Example: yaw 0.5 gives 0.3 / 0.114 = 2.6, which truncates to 2, plus 1 is 3, so the
			// command is 11. Yaw -1.0 reaches the clamp of 7, giving 1. The result stays in 1 to
			// 15.
			yawCmd = (byte)((-yawValue - kPitchYawThreshold)/kPitchYawStepSize) + 1;
			yawCmd = yawCmd > 7 ? 7 : yawCmd;
			yawCmd = 8 - yawCmd;
		} else if (yawValue >= kPitchYawThreshold) {
			yawCmd = (byte)((yawValue - kPitchYawThreshold)/kPitchYawStepSize) + 1;
			yawCmd = yawCmd > 7 ? 7 : yawCmd;
			yawCmd = 8 + yawCmd;
		} else {
			yawCmd = 8;
		}
		commandData |= (yawCmd & 0x00FF) << 20;
				
		if (pitchValue == 0.0 && cv.pitchCompensation != 0.0) {
			pitchValue = cv.pitchCompensation;
			cv.pitchCompensation = 0.0f;
		}
		
		int pitchCmd;
		
		// Use the Pitch value and find the Pitch command, +/- range : [1 - 15], 8 neutral
		if (pitchValue <= -kPitchYawThreshold) {
			pitchCmd = (byte)((-pitchValue - kPitchYawThreshold)/kPitchYawStepSize) + 1;
			pitchCmd = pitchCmd > 7 ? 7 : pitchCmd;
			pitchCmd = 8 - pitchCmd;
		} else if (pitchValue >= kPitchYawThreshold) {
			pitchCmd = (byte)((pitchValue - kPitchYawThreshold)/kPitchYawStepSize) + 1;
			pitchCmd = pitchCmd > 7 ? 7 : pitchCmd;
			pitchCmd = 8 + pitchCmd;
		} else {
			pitchCmd = 8;
		}
		commandData |= (pitchCmd & 0x00FF) << 16;
		
		int throttleCmd;
		// Use the throttleValue and find the throttle command, range roughly 0 to kThrottleRange
		throttleCmd = (int)(cv.throttleValue * kThrottleRange);
		// The autoland start forces zero throttle for one pattern only.
		if (cv.bAutolandStarting) {
			throttleCmd = 0;
			cv.bAutolandStarting = false;
		}

		// A pitch beyond ±0.5 takes one step off a positive throttle. The pitch used may be the
		// compensation value.
		if (throttleCmd > 0) {
			if (pitchValue > kPitchToThrottleThreshold || pitchValue < -kPitchToThrottleThreshold) {
				throttleCmd--;
			}
		}
		commandData |= throttleCmd << 24;
				
		// Each pattern spends one toggle count, setting bit 7 once per pattern.
		if (cv.toggleActionCount[0] > 0) {
			commandData = commandData | 0x80;
			cv.toggleActionCount[0]--;
		}

		if (cv.trimLeft) {
			commandData |= 0x200;
		}

		if (cv.trimRight) {
			commandData |= 0x100;
		}
				
		// Checksum
		int cksum = (commandData & 0xFF) + ((commandData >> 8) & 0xFF)
				+ ((commandData >> 16) & 0xFF) + ((commandData >> 24) & 0xFF);
		cksum = ((cksum & 0xF0) >> 4);
		commandData |= cksum;		

		// Build pattern
		commandPattern[patternIndex++] = eHeliPulse_Sync;
		// Bits are sent highest first. A 1 is 35 low samples then 13 high, and a 0 is 13 low then
		// 35 high.
		for (int b = 31; b >= 0; b--) {
			int bit = 1 << b;
			if ((commandData & bit) == bit) {
				// A 1 bit
				commandPattern[patternIndex++] = eHeliPulse_OnLo;
				commandPattern[patternIndex++] = eHeliPulse_OnHi;
			} else {
				// A 0 bit
				commandPattern[patternIndex++] = eHeliPulse_OffLo;
				commandPattern[patternIndex++] = eHeliPulse_OffHi;
			}
		}
		commandPattern[patternIndex++] = eHeliPulse_End;
		// activeCounter only counts down while throttle is zero.
		if (cv.activeCounter > 0) {		
			if (cv.throttleValue == 0.0f) cv.activeCounter--;
		}
	}
	
    /* (non-Javadoc)
	 * @see com.tortavio.helotc.HeloAudioGenerator.RCProductAudioProducer#fillBuffer()
	 */
	@Override
	public short[] fillBuffer(HeloAudioGenerator.ControlValues cv) {
	    short[] rc = null;
	    int i;
        // bOutOfPhase flips the polarity of the high samples.
        short amplitude = bOutOfPhase ? Short.MIN_VALUE : Short.MAX_VALUE;

	    // Determine the size of the buffer
	    int bufferSize = 0;
	    int sampleWidth = sChannelSampleWidth[cv.channel];
	    for (i = 0; i < kPatternSize; ++i) {
	        bufferSize += sPulseSampleWidth[commandPattern[i]];
	    }

	    rc = new short[sampleWidth + bufferSize];

	    // The pulses are written from index 0, and zeros fill up to sampleWidth. The remainder of
	    // the array stays 0 from allocation.
	    if (cv.activeCounter > 0) {
		    // Lead-in sync
		    boolean bDone = false;
		    i = 0;
		    int currentPulse = 0;
            int patternIndex = 0;
		    int width;
		    while (!bDone) {
		        currentPulse = commandPattern[patternIndex];
		        if (currentPulse == eHeliPulse_End) {
		            // Fill to end of buffer
		            while (i < sampleWidth) {
		                rc[i++] = 0;
                    }
		            bDone = true;
		        } else {
		            width = sPulseSampleWidth[commandPattern[patternIndex]];
		            boolean bOnPulse = (currentPulse == eHeliPulse_Sync) || (currentPulse == eHeliPulse_OnHi)
		            || (currentPulse == eHeliPulse_OffHi);
		            int ctr = 0;
		            // Copy the correct 'on/off' period
		            while (ctr < width) {
		                rc[i++] = bOnPulse ? amplitude : 0;
		                ++ctr;
		            }
		            // The copy loop always ends with ctr equal to width, so the pattern advances
		            // one pulse each time.
		            if (ctr  == width) {
		                ++patternIndex;
		                ctr = 0;
		            }
		        }
		    }
		} else {
		    for (i = 0; i < sampleWidth+bufferSize; ++i) {
		        rc[i] = 0;
		    }
		}
		
		return rc;
	}

	/**
	 * This producer does not adjust trim over time.
	 */
	@Override
	public void updateTrimValue(HeloAudioGenerator.ControlValues cv,long inTime) { }
}
