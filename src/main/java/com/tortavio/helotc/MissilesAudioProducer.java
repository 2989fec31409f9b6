package com.tortavio.helotc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MissilesAudioProducer implements HeloAudioGenerator.RCProductAudioProducer {
	private static final String TAG = "MissilesAudioProducer";
	private static final boolean D = false;
	
	/**
	 * Frame length in samples per channel, indexed by cv.channel, which must be 0..2.
	 */
	private static int[] sChannelSampleWidth = {5292, 3528, 7056};
	
	private static final int eHeliPulse_End		 = 0;	// lead out pulse to ground
	private static final int eHeliPulse_StopHi	 = 1;	// stop pulse before the lead out
	private static final int eHeliPulse_SyncHi	 = 2;	// start bit header for command
	private static final int eHeliPulse_OnHi	 = 3;	// start bit for binary 1, return to high
	private static final int eHeliPulse_OffHi	 = 4;	// stop bit for binary 0 (bit complete), return to high

	// labels for low side of pulses
	private static final int eHeliPulse_SyncLo	 = 5;	// start bit header for command
	private static final int eHeliPulse_OnLo	 = 6;	// start bit for binary 1, return to low
	private static final int eHeliPulse_OffLo	 = 7;	// stop bit for binary 0 (bit complete), return to low
	

	/**
	 * Indexed by the eHeliPulse constants. End has width 0 and only marks the end of the pattern.
	 */
	private static int[] sPulseSampleWidth = {0, 26, 71, 35, 18, 18, 18, 18};
	
	private static final int kThrottleRange = 95;
	
	private static final float kPitchThreshold = 0.2f;
	private static final float kYawThreshold = 0.2f;
	private static final float kTrimStepTime = 0.09677419f;
	
	// Pitch needs to step over 31 units in 1.0 - deadzone
	private static final float kPitchStepSize = (1.0f - kPitchThreshold) / 31;

	// Yaw needs to step over 15 units in 1.0 - deadzone
	private static final float kYawStepSize = (1.0f - kYawThreshold) / 15;

	// Trim step needs to step over 31 units in 1.0 total
	private static final float kTrimStepSize = 1.0f / 31;

	// command word layout (bit positions):
	// throttle <31..25>, pitch <24..19>, yaw <18..14>, trim <13..8>,
	// channel <7..6>, start bit <5>, action flags <4..3>, CRC <2..0>
	// each of the 32 bits is sent as two pulses, framed by a sync pair and a stop/end pair
	private static final int kPatternSize = 32 * 2 + 2 + 2;

	// pitch magnitude above which the throttle is reduced by one step
	private static final float kPitchToThrottleThreshold = 0.5f;
	
	private int[] commandPattern;
	
	private volatile float trimValue;
	
	private int rcProductType = HeloAudioGenerator.kProductType_Missiles;
	
	public MissilesAudioProducer(boolean bReversePhase, int rcProductType)
	{
		bOutOfPhase = bReversePhase;
		commandPattern = new int[kPatternSize];
		trimValue = 0.0f;
		this.rcProductType = rcProductType;
	}
	
	public void buildPattern(HeloAudioGenerator.ControlValues cv)
	{
		float pitchValue = cv.pitchValue;
		float yawValue = cv.yawValue;
		float trimValue = this.trimValue;
		
		int commandData, crc, block;
		
		commandData = 0;
		
		// Channels 0, 1 and 2 are sent as 1, 2 and 0.
		commandData |= (((cv.channel + 1) == 3 ? 0 : (cv.channel + 1)) & 0xff) << 6;

		// A stored compensation replaces a zero stick value and is used only once.
		if (yawValue == 0.0f && cv.yawCompensation != 0.0f)
		{
		  yawValue = cv.yawCompensation;
		  cv.yawCompensation = 0;
		}
	
		// The yaw field is 16 inside the dead zone, 17..31 for negative values and 15..1 for
		// positive ones. Example: yaw 0.5 gives 0.3 / 0.0533 = 5, plus 1 = 6, sent as 10.
		if(yawValue <= -kYawThreshold) {
			block = (byte) ((-yawValue - kYawThreshold) / kYawStepSize)  + 1;
			if(block > 15) {
				block = 15;
			}
			block += 16;
		} else if ( yawValue >= kYawThreshold) {
			block = (byte) ((yawValue - kYawThreshold) / kYawStepSize)  + 1;
			if(block > 15) {
				block = 15;
			}
			block = 16 - block;
		} else {
			block = 16;
		}
		commandData |= (block &0xff) << 14;
	
		if (pitchValue == 0.0f && cv.pitchCompensation != 0.0f)
		{
		  pitchValue = cv.pitchCompensation;
		  cv.pitchCompensation = 0;
		}
	
		// The pitch field works the same way around 32: 33..63 for negative values and 31..1 for
		// positive ones. Full pitch 1.0 gives 32, clamped to 31, sent as 1.
		if(pitchValue <= -kPitchThreshold) {
			block = (byte) ((-pitchValue - kPitchThreshold) / kPitchStepSize)  + 1;
			if(block > 31) {
				block = 31;
			}
			block += 32;
		} else if ( pitchValue >= kPitchThreshold) {
			block = (byte) ((pitchValue - kPitchThreshold) / kPitchStepSize)  + 1;
			if(block > 31) {
				block = 31;
			}
			block = 32 - block;
		} else {
			block = 32;
		}
		commandData |= (block &0xff) << 19;
	
	    // Throttle 0..1 truncates to 0..95, which fits the 7-bit field.
	    block = (int) (cv.throttleValue * kThrottleRange);
	
		if (cv.bAutolandStarting)
		{
			block = 0;
			cv.bAutolandStarting = false; // reset this flag after using it once
		}
		
		// The check on block keeps the reduced throttle from going negative.
		if (block > 0 && (pitchValue > kPitchToThrottleThreshold || pitchValue < -kPitchToThrottleThreshold))
		{
			// reduce throttle by one step while pitch is beyond the threshold
			block--;
		}

		commandData |= (block & 0xff) << 25;
	
		commandData |= 0x20;
	
		// Trim has no dead zone, so any nonzero value moves at least one step. Example: trim -0.5
		// gives 15 + 1 = 16, sent as 48.
		if(trimValue < 0.0f) {
			block = (byte) (-trimValue / kTrimStepSize) + 1;
			if(block > 31) {
				block = 31;
			}
			block += 32;
		} else if ( trimValue > 0.0f) {
			block = (byte) (trimValue / kTrimStepSize) + 1;
			if(block > 31) {
				block = 31;
			}
			block = 32 - block;
		} else {
			block = 32;
		}
		
		commandData |= (block &0xff) << 8;
	
		if (rcProductType == HeloAudioGenerator.kProductType_Missiles)
		{
			// Each pending count sets its flag in one command and is decremented, so n presses
			// send n flagged commands.
			if (cv.toggleActionCount[0]>0)
			{
				commandData |= 0x10;	// led action flag
				cv.toggleActionCount[0]--;
			}
	
			if (cv.toggleActionCount[1]>0)
			{
				commandData |= 0x08;	// missile fire flag
				cv.toggleActionCount[1]--;
	    	}
		}
		
		// build message crc
		crc = 0;		
		int crcData = commandData;
		int i = 28;
		// The 29 shifts divide the word by the polynomial, leaving the 3-bit remainder in the top
		// bits. The mask drops the sign bits that >> copies in. The low 3 bits are still zero
		// here, so OR-ing adds the CRC cleanly.
		while (i >= 0) {
			if ((crcData & 0x80000000) == 0x80000000) {
				crcData = ((crcData << 1) ^ 0xA0000000);
			} else  {
				crcData = crcData << 1;
			}
			i--;
		}
		crc = (crcData >> 29) & 0x7;
		commandData |= crc;

		i = 0;
		
    	commandPattern[i++] = eHeliPulse_SyncHi;
    	commandPattern[i++] = eHeliPulse_SyncLo;
	    
    	int mask =  0x00000001;
	    
    	// Sent most significant bit first. A 1 uses a longer high pulse (35 samples) than a 0
    	// (18).
    	for (int idx=31; idx >= 0; idx--)
    	{
    		if (0 != (commandData & (mask << idx)))
    		{
    	    	commandPattern[i++] = eHeliPulse_OnHi;
    	    	commandPattern[i++] = eHeliPulse_OnLo;
    		}
    		else
    		{
    	    	commandPattern[i++] = eHeliPulse_OffHi;
    	    	commandPattern[i++] = eHeliPulse_OffLo;
    		}
    	}
    	
    	commandPattern[i++] = eHeliPulse_StopHi;	    
    	commandPattern[i++] = eHeliPulse_End;
	    
		// Output turns silent once activeCounter reaches 0. It counts down one command at a time
		// while throttle is zero.
		if (cv.activeCounter > 0 && cv.throttleValue == 0.0f)
	    {
			cv.activeCounter--;	
	    }
	}
	
	private boolean bOutOfPhase;
	
    public short[] fillBuffer(HeloAudioGenerator.ControlValues cv) {
		int totalSamples = 0;
		int i;
		int pulseType;
		boolean bDone = false;
		int pulseIndex = 0;
		short maxValue;

		// Out of phase inverts the high level.
		if (bOutOfPhase)
			maxValue = Short.MIN_VALUE;
		else
			maxValue = Short.MAX_VALUE;
		
		int channelSampleWidth = sChannelSampleWidth[cv.channel];
		
		int pulseSample, pulseWidth;
		for (i = 0; i < kPatternSize; i++)
			totalSamples += sPulseSampleWidth[commandPattern[i]];
		
		// Sized for the pulses plus a full frame. Only the first channelSampleWidth samples are
		// written and the rest stay zero; the longest pattern is 1811 samples, shorter than any
		// frame.
		short buffer[] = new short[totalSamples + channelSampleWidth];

		if (cv.activeCounter > 0)
		{
			pulseSample = 0;
			totalSamples = 0;
			while (!bDone) {
				pulseType = commandPattern[pulseIndex];
				
				if (pulseType == eHeliPulse_End)
				{
					while (totalSamples < channelSampleWidth)
						buffer[totalSamples++] = 0;
					bDone = true;
				}
				else
				{
					pulseWidth = sPulseSampleWidth[commandPattern[pulseIndex]];
					boolean sampleOn = pulseType == eHeliPulse_SyncHi || pulseType == eHeliPulse_OnHi || pulseType == eHeliPulse_OffHi || pulseType == eHeliPulse_StopHi; 
					
					while (pulseSample < pulseWidth)
					{
						buffer[totalSamples++] =  sampleOn? maxValue:0;
						pulseSample++;
					}
					
					if (pulseSample == pulseWidth)
					{
						pulseIndex++;
						pulseSample = 0;
					}
				}
			}
		}
		else
		{
			totalSamples += channelSampleWidth;

			// If we are not active, fill that buffer with zeroes!
			for (i = 0; i < totalSamples; i++)
				buffer[i] = 0;
		}
		
		return buffer;
	}
    
	/**
	 * Each call starts its own chain of trim steps on the shared worker thread.
	 */
	public void updateTrimValue(HeloAudioGenerator.ControlValues cv, long inTime)
	{
		sWorker.schedule(new TrimUpdater(cv), inTime, TimeUnit.MILLISECONDS);
	}
	/**
	 * A single worker thread is shared by all instances.
	 */
	private static final ScheduledExecutorService sWorker = Executors.newSingleThreadScheduledExecutor();

	private class TrimUpdater implements Runnable {
		HeloAudioGenerator.ControlValues cv;
		
		public TrimUpdater(HeloAudioGenerator.ControlValues cv) {
			this.cv = cv;
		}
		
		@Override
		public void run() {
			boolean updateMore = false;
			if (cv.trimLeft)
			{
				trimValue -= MissilesAudioProducer.kTrimStepSize;
				
				if (trimValue < -1)
				{
					trimValue = -1;
				}
				else
					updateMore = true;
			}
			
			if (cv.trimRight)
			{
				trimValue += MissilesAudioProducer.kTrimStepSize;
				
				if (trimValue > 1)
				{
					trimValue = 1;
				}
				else
					updateMore = true;
			}
			
			if (updateMore)
				updateTrimValue(cv, 96);
		}
	}
}
