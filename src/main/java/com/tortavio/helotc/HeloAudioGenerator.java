/*
 * Turns throttle, pitch, yaw, trim, channel and action inputs into an audio stream for an RC
 * product, and records, saves and replays timed control sequences called maneuvers. The setters
 * update one shared ControlValues object, notify every HeloListener except the caller, and add
 * rate-limited entries to an open recording. A thread started by resume() keeps asking the current
 * RCProductAudioProducer to build a pattern and fill a buffer from those values, then writes the
 * buffer to the AndroidAudioDevice. Autoland and maneuver playback run as self-rescheduling steps
 * on one shared single-thread executor and drive the same setters. Each maneuver slot moves
 * between the eManeuverState values; changes go to an optional Handler, and each slot is saved to
 * and loaded from a private file of comma-separated lines.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tortavio.gtuitoolkit.GTDeviceManager;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HeloAudioGenerator {
	private ScheduledFuture<?> scheduledChecker;
	/**
	 * Static, so all generator instances share these threads. worker runs autoland and playback
	 * steps one at a time; maneuverWorker only runs the recording time-limit check.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private static final ScheduledExecutorService maneuverWorker = Executors.newSingleThreadScheduledExecutor();
	private static final int kActionCount = 3;
	/**
	 * Size of cv.toggleActionCount, so valid action indexes are 0 to 5.
	 */
	private static final int kMaxActions = 6;
	private static final int kNumChannels = 3;
	/**
	 * Age in milliseconds after which storeSampleInList drops a pitch or yaw sample.
	 */
	private static final long kStaleValueTime = 1000;
	private static final float kCompensationThreshold = .5f;
	private static final long kCompensationTime = 250;

	/**
	 * Longest recording in milliseconds; ManeuverTimeChecker stops a recording this long after its
	 * first entry.
	 */
	private static final long kMaxRecordLen = 20000;
	/**
	 * Minimum gap in milliseconds between two recorded entries of the same type; faster changes
	 * are not recorded.
	 */
	private static final long kMaxRecordRate = 50;
	private static final int kNumRecordTypes = 3;
	/**
	 * Record types are stored in ManeuverEntry.type and in saved files, and they also index
	 * lastEntryTimes, so their values must stay stable.
	 */
	private static final int eRecordTypePitch = 0;
	private static final int eRecordTypeYaw = 1;
	private static final int eRecordTypeThrottle = 2;
	/**
	 * Slot states: Empty becomes WaitingToRecord on beginManeuverRecordingAtIndex, Recording on
	 * the first recorded entry and Ready on stop; Ready and Playback switch during replay;
	 * deleting returns a slot to Empty.
	 */
	public static final int eManeuverState_Empty = 0;
	public static final int eManeuverState_WaitingToRecord = 1;
	public static final int eManeuverState_Recording = 2;
	public static final int eManeuverState_Ready = 3;
	public static final int eManeuverState_Playback = 4;
	public static final int kNumManeuvers = 3;
	private static final float kAutolandSteps = 80.0f;
	private static final float kAutolandTime = 4000.0f;
	/**
	 * Delay between autoland steps: 4000 / 80 = 50 ms, so each step adds 50 / 4000 = 0.0125 to the
	 * progress fraction.
	 */
	private static final long kAutolandStepTime = (long) (kAutolandTime / kAutolandSteps);
	/**
	 * Autoland ramps down toward this level and then cuts the throttle to 0; at or below this
	 * level autoland just cuts to 0.
	 */
	private static final float kAutolandMinThrottle = .15f;
	/**
	 * A higher throttle is dropped to this value before the ramp starts.
	 */
	private static final float kAutolandStartThrottle = .35f;
	/**
	 * Message code for slot state changes; arg1 is the slot, arg2 its state and obj this
	 * generator.
	 */
	public static final int RECORDING_STATE_CHANGE = 42;
	/**
	 * Time of the first entry of the current recording, checked by ManeuverTimeChecker.
	 */
	private long maneuverRecordStartTime;
	public boolean isAutolanding = false;
	/**
	 * Ramp progress from 0 to 1; autolandStartValue holds the throttle the ramp starts from.
	 */
	private float autolandPercentage;
	private float autolandStartValue;
	/**
	 * The control values shared with the audio producers
	 */
	public class ControlValues {
		boolean trimLeft;
		boolean trimRight;
		int activeCounter;
		int channel;
		float throttleValue;
		float pitchValue;
		float yawValue;
		float pitchCompensation;
		float yawCompensation;
		boolean bAutolandStarting;
		/**
		 * One countdown per action index, set by toggleAction.
		 */
		int toggleActionCount[] = new int[kMaxActions];
	}
	private ControlValues cv;
	private ArrayList<HeloListener> listeners;
	/**
	 * Volatile because caller threads write them and the audio thread loop reads them.
	 */
	private volatile boolean bKeepgoing;
	private volatile boolean bPaused;
	private volatile Thread mAudioThread;
	//The lists that store recent pitch and yaw samples
	private ArrayList<PitchYawSample> pitchList;
	private ArrayList<PitchYawSample> yawList;



	public interface HeloListener
	{
		abstract void throttleChanged(float level);
		abstract void pitchChanged(float level);
		abstract void yawChanged(float level);
		
		abstract void startedAutolanding();
		abstract void stoppedAutolanding();
	};
	private Context mContext;
	private AndroidAudioDevice mDevice;
	private RCProductAudioProducer producer;
	/**
	 * Guards producer. The audio loop holds it for each build, fill and write cycle, so
	 * setProductType swaps producers only between buffers.
	 */
	private Object productLock = new Object();

	private static final boolean D = false;
	private static final String TAG = "HeloAudioGenerator";
	public static final int kProductType_Classic = 0;
	public static final int kProductType_Missiles = 1;

	private int rcProductType = kProductType_Classic;
	
	public void addListener(HeloListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * One entry list per slot. The constructor fills it with empty lists so that loadManeuvers and
	 * later set() calls find an element at each index.
	 */
	private ArrayList<ArrayList<ManeuverEntry>> maneuvers = new ArrayList<ArrayList<ManeuverEntry>>();
	/**
	 * Non-null while a recording session is open, both while it waits for the first value and
	 * while it records. Its entries move into maneuvers only when the session stops.
	 */
	private ArrayList<ManeuverEntry> activeManeuverRecording;
	private Handler recordingHandler;
	/**
	 * The current state of a recording
	 */
	private int []maneuverStates = new int[kNumManeuvers];
	/**
	 * Index of the next entry to replay for each slot during playback.
	 */
	private int[] playbackDataIndex = new int[kNumManeuvers];

	/**
	 * Time of the last recorded entry for each record type, used for the rate limit; 0 means none
	 * yet in this session.
	 */
	private long[] lastEntryTimes = new long[kNumManeuvers];
	private int maneuverRecordingIndex;
	/**
	 * Time of the last recorded entry of any type; each new entry stores the gap from it.
	 */
	private long lastEntryTime;
	private static final int kActivityTimeout = 10;
	/**
	 * Sound does not start here; the loop runs only after resume(). bOutOfPhase must be copied
	 * before setProductType because producers are built with it, and maneuvers must hold one list
	 * per slot before loadManeuvers replaces them.
	 */
	public HeloAudioGenerator(Context context, GTDeviceManager gtDevManager, int inChannel, int inProduct) {
		for (int i = 0; i < kNumManeuvers; i++) {
			maneuvers.add(new ArrayList<ManeuverEntry>());
		}
		mContext = context;
		listeners = new ArrayList<HeloListener>();
		clearLastEntryTimes();
		//setup the struct
		cv = new ControlValues();
		cv.channel = inChannel;
		cv.throttleValue = 0.0f;
		cv.pitchValue = 0.0f;
		cv.pitchCompensation = 0.0f;
		cv.yawValue = 0.0f;
		cv.yawCompensation = 0.0f;
		cv.activeCounter = 0;
		cv.bAutolandStarting = false;
		bKeepgoing = true;
		bPaused = false;
		pitchList = new ArrayList<PitchYawSample>();
		yawList = new ArrayList<PitchYawSample>();
		bOutOfPhase = gtDevManager.bOutOfPhase;
		loadManeuvers();
		mDevice = new AndroidAudioDevice(mContext);
		setProductType(inProduct);
	}
	
	/**
	 * Receives RECORDING_STATE_CHANGE messages; without a handler, state changes are not reported.
	 */
	public void setRecordingStateHandler(Handler inHandler)
	{
		recordingHandler = inHandler;
	}

	/**
	 * Copied from the device manager in the constructor and passed to each producer when it is
	 * built, so a later change reaches only producers that setProductType creates afterwards.
	 */
	public boolean bOutOfPhase;

	
	/**
	 * Pause the audio loop
	 */
	public void pause()
	{
		// Clearing bKeepgoing also ends the audio thread, so a paused generator needs resume() to
		// make sound again.
		bPaused = true;
		bKeepgoing = false;
	}
	
	/**
	 * Resume the audio loop
	 */
	public void resume()
	{
		bPaused = false;
		bKeepgoing = true;
		// Each call starts a new thread; the loop's check against mAudioThread lets any older
		// thread exit.
		startThread(mDevice);
	}
	
	/**
	 * Stop the audio loop
	 */
	public void stop()
	{
		bKeepgoing = false;		
	}

	private void startThread(final AndroidAudioDevice inDev)
	{
		mAudioThread = new Thread(new Runnable(){
			
			@Override
			public void run()
			{
				// pause() and stop() both clear bKeepgoing, which ends this thread. Only resume()
				// starts a new one, which also ends this one.
				while(bKeepgoing && mAudioThread == Thread.currentThread())
				{
					if(!bPaused)
					{
						// Held across build, fill and write so the producer cannot be replaced
						// partway through a buffer.
						synchronized (productLock) {
							producer.buildPattern(cv);
							short[] buffer = producer.fillBuffer(cv);
							inDev.writeSamples(buffer);
						}
					}
				}
			}
		});
		mAudioThread.start();
	}

	/**
	 * Sets the type of the product that is being emulated, classic or missles
	 * 
	 * @param inType Supplies one of the constants kProductType_Classic or kProductType_Missiles
	 */
	public void setProductType(int inType)
	{
		// Raising bPaused keeps the audio loop from entering the lock again while the producer is
		// replaced; the earlier pause state is restored afterwards.
		boolean bWasPaused = bPaused;
		bPaused = true;
		synchronized (productLock) {
			rcProductType = inType;
			// Any other type keeps the current producer, while rcProductType still takes the new
			// value.
			switch(inType)
			{
			case kProductType_Classic:
				producer = new ClassicAudioProducer(bOutOfPhase);
				break;
			case kProductType_Missiles:
				producer = new MissilesAudioProducer(bOutOfPhase, inType);
				break;
			}
			bPaused = bWasPaused;
		}
	}

	/**
	 * Converts a decimal to hexadecimal
	 */
	private String decimal2hex(int d) {
	    String digits = "0123456789ABCDEF";
	    // Only zero is padded to eight digits; other values get just the digits they need. For
	    // 255: 255 % 16 = 15 gives F and d becomes 15; 15 % 16 = 15 gives another F and d becomes
	    // 0; the result is FF. A negative value skips the loop and returns an empty string.
	    if (d == 0) return "00000000";
	    String hex = "";
	    while (d > 0) {
	        int digit = d % 16;
	        hex = digits.charAt(digit) + hex;
	        d = d / 16;
	    }
	    return hex;
	}
	
	public void toggleAction(int action)
	{
		// action must be 0 to kMaxActions - 1, or the array index throws. The call also marks the
		// controls active, as a throttle change does.
		cv.toggleActionCount[action] = kActionCount;
		cv.activeCounter = kActivityTimeout;
	}
	
	/**
	 * Sets the throttle levels
	 * 
	 * @param inCallingObject The object that set the level, used to make sure we don't report calls to ourself and cause an infinite loop
	 * @param level The new throttle level
	 */
	public void setThrottle(Object inCallingObject, float level) {
		// Only a real change is applied, recorded and broadcast, so repeated equal values add no
		// entries and fire no callbacks.
		if(cv.throttleValue != level) {
			// Throttle changes reset the activity counter; pitch and yaw changes do not.
			cv.activeCounter = kActivityTimeout;
			cv.throttleValue = level;
			
			// Recording happens before listeners are told, and only while a recording session is
			// open.
			recordManeuverValueForType(level, eRecordTypeThrottle);
			
			//update the interface
			for(int i = 0, iSize = listeners.size(); i < iSize; i++) {
				HeloListener listener = listeners.get(i);
				// Skipping the caller keeps a UI control from hearing about its own change.
				// Autoland and playback pass their Runnable as the caller, which is never a
				// listener, so every listener is told.
				if(listener != inCallingObject) {
					listener.throttleChanged(cv.throttleValue);
				}
			}
		}
	}
	
	/**
	 * Gets the throttle level for the device
	 */
	public float getThrottle() {
		return cv.throttleValue;
	}
	
	/**
	 * Sets the pitch levels
	 * 
	 * @param inCallingObject The object that set the level, used to make sure we don't report calls to ourself and cause an infinite loop
	 * @param level The new pitch level
	 */
	public void setPitch(Object inCallingObject, float level) {
		if(cv.pitchValue != level){
			cv.pitchValue = level;

			recordManeuverValueForType(level, eRecordTypePitch);

			//update the interface
			for(int i = 0, iSize = listeners.size(); i < iSize; i++)
			{
				HeloListener listener = listeners.get(i);
				if(listener != inCallingObject)
				{
					listener.pitchChanged(cv.pitchValue);
				}
			}
		}
	}
	
	/**
	 * Sets the yaw levels
	 * 
	 * @param inCallingObject The object that set the level, used to make sure we don't report calls to ourself and cause an infinite loop
	 * @param level The new yaw level
	 */
	public void setYaw(Object inCallingObject, float level) {
		if(cv.yawValue != level) {
			cv.yawValue = level;
		
			recordManeuverValueForType(level, eRecordTypeYaw);

			//update the interface
			for(int i = 0, iSize = listeners.size(); i < iSize; i++)
			{
				HeloListener listener = listeners.get(i);
				if(listener != inCallingObject)
				{
					listener.yawChanged(cv.yawValue);
				}
			}
		}
	}
	
	/**
	 * Sets the left trim value from the interface
	 * 
	 * @param inValue If true then turn trim left on. If false then turn trim left off.
	 */
	public void setLeftTrim(boolean inValue) {
		// The producer updates trim only when trim turns on, with a change length of 0; turning
		// trim off just clears the flag.
		if(cv.trimLeft != inValue) {
			cv.trimLeft = inValue;
			if(cv.trimLeft) {
				//update the trim value of the helicopter when going into trim mode
				producer.updateTrimValue(cv, 0);
			}
		}
	}
	
	/**
	 * Sets the right trim value from the interface
	 * 
	 * @param inValue If true then turn trim right on. If false then turn trim right off.
	 */
	public void setRightTrim(boolean inValue) {
		if(cv.trimRight != inValue) {
			cv.trimRight = inValue;
			if(cv.trimRight) {
				//update the trim value of the helicopter when going into trim mode
				producer.updateTrimValue(cv, 0);
			}
		}
	}
	
	/**
	 * Sets the channel from the interface
	 */
	public void setChannel(int inValue){
		if(cv.channel != inValue) {
			cv.channel = inValue;
		}
	}
	
	/**
	 * Holds a value with the wall-clock time it was created, so storeSampleInList can age it out.
	 */
	private class PitchYawSample {
		public float value;
		public long time;
		public PitchYawSample(float inValue) {
			value = inValue;
			time = System.currentTimeMillis();
		}
		public boolean isOlderThan(long milliseconds) {
			return System.currentTimeMillis() - time > milliseconds;
		}
	}
	
	public void beginAutoland() {
		Runnable continueAutoland = new Runnable(){
			@Override
			public void run() {
				// Each step adds 0.0125. The throttle at progress p is (1 - p) * (start - 0.15) +
				// 0.15, so from a start of 0.35 at p = 0.5 it is 0.5 * 0.2 + 0.15 = 0.25.
				autolandPercentage += kAutolandStepTime / kAutolandTime;
				// When the ramp completes, the throttle is cut to 0 and the chain of steps ends
				// because nothing reschedules it.
				if(autolandPercentage >= 1.0f) {
					setThrottle(this, 0.0f);
					for(int i = 0, iSize = listeners.size(); i < iSize; i++) {
						listeners.get(i).stoppedAutolanding();
					}
					isAutolanding = false;
					return;
				}

				float value = autolandStartValue - kAutolandMinThrottle;
				value = (1.0f - autolandPercentage) * value + kAutolandMinThrottle;
				setThrottle(this, value);
				// Each step schedules the next on the single worker thread, so autoland steps
				// never overlap each other or playback steps.
				worker.schedule(this, kAutolandStepTime, TimeUnit.MILLISECONDS);
			}
		};

		// Ignored while already landing or when the throttle is already 0.
		if (isAutolanding || cv.throttleValue == 0.0) {
			return;
		}
		//stop any running maneuvers
		for(int idx = 0; idx < kNumManeuvers; idx++) {
			this.stopManeuverPlaybackAtIndex(idx);
		}

		// Above 0.15 a ramp runs. At or below it the throttle is set to 0 at once, and no listener
		// receives startedAutolanding.
		if(cv.throttleValue > kAutolandMinThrottle) {
			cv.bAutolandStarting = true;
			for(int i = 0, iSize = listeners.size(); i < iSize; i++) {
				HeloAudioGenerator.HeloListener listener = listeners.get(i);
				listener.startedAutolanding();
			}
			isAutolanding = true;

			// The ramp therefore starts from at most 0.35: a throttle of 0.8 becomes 0.35 before
			// autolandStartValue is read.
			if(cv.throttleValue > kAutolandStartThrottle) {
				setThrottle(this, kAutolandStartThrottle);
			}
			autolandStartValue = cv.throttleValue;
			autolandPercentage = 0.0f;
			worker.schedule(continueAutoland, kAutolandStepTime, TimeUnit.MILLISECONDS);
		} else {
			setThrottle(this, 0.0f);
		}
	}

	/**
	 * Removes every sample older than kStaleValueTime before appending, so the list holds about
	 * the last second. It synchronizes on this generator, the same lock the recording methods use.
	 */
	private synchronized void storeSampleInList(float inSample, ArrayList<PitchYawSample> list) {
		PitchYawSample newSample = new PitchYawSample(inSample);

		for(ListIterator<PitchYawSample> litr = list.listIterator(); litr.hasNext(); ) {
			PitchYawSample existingSample = litr.next();
			if(existingSample.isOlderThan(kStaleValueTime)) {
				litr.remove();
			}
		}

		list.add(newSample);
	}

	private synchronized float averageSamplesInListOverTime(ArrayList<PitchYawSample> list, long inTime){
		long startTime = System.currentTimeMillis();
		long curTime = startTime;
		float average = 0.0f;
		boolean exitLoop = false;
		// Walks from the newest sample to the oldest, clamping each sample's time to the start of
		// the window, and weights each value by its span to the next newer sample (or to now, for
		// the newest sample) over inTime.
		for(ListIterator<PitchYawSample> litr = list.listIterator(list.size()); litr.hasPrevious(); ) {
			PitchYawSample sample = litr.previous();
			long sampleTime = sample.time;
			float value = sample.value;

			if(sampleTime < startTime - inTime) {
				sampleTime = startTime - inTime;
			}

			average += (curTime - sampleTime) / inTime * value;
			curTime = sampleTime;
			if(exitLoop) {
				break;
			}
		}
		return average;
	}

	public int numManeuverSlots() {
		return kNumManeuvers;
	}
	public float maxManeuverLength() {
		// Returned in milliseconds, as a float.
		return kMaxRecordLen;
	}
	private class ManeuverEntry {
		/**
		 * Written as the first field of each saved line; loading rejects a line with a higher
		 * version.
		 */
		private static final int kManeuverVersion = 1;
		public int type;
		public float value;
		/**
		 * Milliseconds since the previous entry in the recording, 0 for the first; playback uses
		 * it as the delay.
		 */
		public long time;
		public ManeuverEntry(int inType, float inValue, long inTime) {
			type = inType;
			value = inValue;
			time = inTime;
		}

		public ManeuverEntry(String string) throws InvalidManeuverException {
			// Needs at least four comma-separated fields: version, type, value and time; extra
			// fields are ignored. A field that is not a number throws NumberFormatException, not
			// InvalidManeuverException.
			String []dataArray = string.split(",");
			if(dataArray.length < 4) {
				throw new InvalidManeuverException();
			}

			int version = Integer.parseInt(dataArray[0]);
			if(version > kManeuverVersion) {
				throw new InvalidManeuverException();
			}

			type = Integer.parseInt(dataArray[1]);
			value = Float.parseFloat(dataArray[2]);
			time = Long.parseLong(dataArray[3]);
		}

		public String getStringRepresentation() {
			// Makes one line per entry: a throttle value of 0.5 recorded 40 ms after the previous
			// entry gives 1,2,0.5,40 followed by a newline.
			String ret = String.valueOf(kManeuverVersion) + "," + type + "," + value + "," + time + "\n";

			return ret;
		}
	}

	private class InvalidManeuverException extends Exception {

	}

	private void clearLastEntryTimes() {
		for(int i = 0; i < kNumManeuvers; i++) {
			lastEntryTimes[i] = 0;
		}
	}
	
	public boolean isRecordingManeuver() {
		// True from beginManeuverRecordingAtIndex until stopManeuverRecording, including before
		// the first value arrives.
		return activeManeuverRecording != null;
	}

	private synchronized void recordManeuverValueForType(float inValue, int type) {
		if(isRecordingManeuver()) {
			long lastValueTime = lastEntryTimes[type];
			long currentTime = System.currentTimeMillis();
			// Throttle at 1000 ms, pitch at 1030 ms and throttle at 1040 ms give two entries. The
			// second throttle comes 40 ms after the first, which is not over 50, so it is dropped.
			// Pitch is accepted because its own last time is still 0, and it stores a delta of 30.
			if(lastValueTime == 0 || currentTime - lastValueTime > kMaxRecordRate) {
				// The first accepted value moves the slot from WaitingToRecord to Recording and
				// starts the 20 s limit, so idle waiting does not count toward the limit.
				if(activeManeuverRecording.size() == 0) {
					maneuverStates[maneuverRecordingIndex] = eManeuverState_Recording;
					sendManeuverStateToHandler(maneuverRecordingIndex);
					maneuverRecordStartTime = currentTime;
					this.scheduledChecker = maneuverWorker.schedule(new ManeuverTimeChecker(), kMaxRecordLen, TimeUnit.MILLISECONDS);
				}
				long delta = 0;
				if(activeManeuverRecording.size() != 0) {
					// The gap is measured from the previous entry of any type, so replaying the
					// entries in order reproduces the original timing.
					delta = currentTime - lastEntryTime;
				}
				ManeuverEntry entry = new ManeuverEntry(type, inValue, delta);
				activeManeuverRecording.add(entry);
				lastEntryTime = currentTime;
				lastEntryTimes[type] = currentTime;
			}
		}
	}

	private class ManeuverTimeChecker implements Runnable {

		@Override
		public void run() {
			//stop the recording of a maneuver if we go over the time limit
			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime - maneuverRecordStartTime;
			// Checked again because the session may have ended, or a newer recording may have
			// begun, before this task runs.
			if(isRecordingManeuver() && elapsedTime >= kMaxRecordLen) {
				stopManeuverRecording();
			}
		}
	}
	
	public synchronized void stopManeuverRecording(){
		// Cancels the time limit and closes the session, then settles the slots: a slot still
		// waiting returns to Empty, and a recording slot takes the new entries, becomes Ready and
		// is saved. Only an open session leaves a slot in either of those states, so with none
		// open no slot changes.
		if(scheduledChecker != null) {
			scheduledChecker.cancel(true);
		}
		ArrayList<ManeuverEntry> activeRecording = activeManeuverRecording;
		activeManeuverRecording = null;

		for(int idx = 0; idx < kNumManeuvers; idx++) {
			if(maneuverStates[idx] == eManeuverState_WaitingToRecord) {
				maneuverStates[idx] = eManeuverState_Empty;
				sendManeuverStateToHandler(idx);
			}
			if(maneuverStates[idx] == eManeuverState_Recording) {
				maneuvers.set(idx, activeRecording);
				maneuverStates[idx] = eManeuverState_Ready;
				saveManeuverRecording(idx);
				sendManeuverStateToHandler(idx);
			}
		}
	}
	/**
	 * Posts the slot's current state, so call it only after maneuverStates has been updated.
	 */
	private void sendManeuverStateToHandler(int inManeuverIndex) {
		if(recordingHandler != null) {
			recordingHandler.sendMessage(Message.obtain(recordingHandler, RECORDING_STATE_CHANGE, inManeuverIndex, stateOfManeuverAtIndex(inManeuverIndex),
					HeloAudioGenerator.this));
		}
	}

	public void beginManeuverRecordingAtIndex(int inManeuverIndex) {
		//end any existing recordings
		stopManeuverRecording();
		if(maneuverStates[inManeuverIndex] == eManeuverState_WaitingToRecord) { //waiting for the first command
			return;
		}
		maneuverRecordingIndex = inManeuverIndex;
		maneuverStates[inManeuverIndex] = eManeuverState_WaitingToRecord;
		// Resetting the per-type times lets the first value of each type in the new session be
		// recorded at once.
		clearLastEntryTimes();
		activeManeuverRecording = new ArrayList<ManeuverEntry>();
		sendManeuverStateToHandler(inManeuverIndex);
	}

	public void deleteManeuverAtIndex(int inManeuverIndex) {
		// Deleting also writes an empty file, so the slot loads as Empty next time.
		if(maneuverStates[inManeuverIndex] == eManeuverState_Empty) {
			return;
		}
		maneuverStates[inManeuverIndex] = eManeuverState_Empty;
		maneuvers.set(inManeuverIndex, new ArrayList<ManeuverEntry>());//revert back to an empty set
		saveManeuverRecording(inManeuverIndex);
		sendManeuverStateToHandler(inManeuverIndex);
	}

	public void stopManeuverPlaybackAtIndex(int inManeuverIndex) {
		// Only a playing slot is stopped; other states are left alone. Pitch and yaw return to 0,
		// and the throttle keeps its value.
		if(maneuverStates[inManeuverIndex] == eManeuverState_Playback) {
			maneuverStates[inManeuverIndex] = eManeuverState_Ready;
			//reset pitch and yaw to 0 so everything is cleared
			setPitch(this, 0.0f);
			setYaw(this, 0.0f);
			sendManeuverStateToHandler(inManeuverIndex);
		}
	}

	private int maneuverIndex;
	/**
	 * Playback starts only from Ready. Each step applies one entry through the normal setters,
	 * which also notify listeners, then schedules the next entry after that entry's stored gap;
	 * reaching the end calls stopManeuverPlaybackAtIndex. Moving the slot out of Playback makes
	 * the next step return without rescheduling.
	 */
	public void beginManeuverPlaybackAtIndex(int inManeuverIndex) {

		Runnable continueManeuverPlaybackAtIndex = new Runnable(){
			// Each playback keeps its own slot, so two slots can play at once.
			private final int maneuverIndex = inManeuverIndex;

			@Override
			public void run() {

				ArrayList<ManeuverEntry> entryArray = maneuvers.get(maneuverIndex);
				if(maneuverStates[maneuverIndex] != eManeuverState_Playback
						|| playbackDataIndex[maneuverIndex] >= entryArray.size()) {
					return;
				}
				ManeuverEntry entry = entryArray.get(playbackDataIndex[maneuverIndex]);
				switch(entry.type) {
					case eRecordTypePitch:
						setPitch(this, entry.value);
						break;
					case eRecordTypeYaw:
						setYaw(this, entry.value);
						break;
					case eRecordTypeThrottle:
						setThrottle(this, entry.value);
						break;
				}
				playbackDataIndex[maneuverIndex]++;
				if(playbackDataIndex[maneuverIndex] < entryArray.size()){
					entry = entryArray.get(playbackDataIndex[maneuverIndex]);
					worker.schedule(this, entry.time, TimeUnit.MILLISECONDS);
				} else {
					stopManeuverPlaybackAtIndex(maneuverIndex);
				}
			}
		};
		if(maneuverStates[inManeuverIndex] == eManeuverState_Ready) {
			maneuverStates[inManeuverIndex] = eManeuverState_Playback;
			playbackDataIndex[inManeuverIndex] = 0;
			maneuverIndex = inManeuverIndex;

			// The first entry runs at once on the worker; its stored delta of 0 is never used as a
			// delay.
			worker.schedule(continueManeuverPlaybackAtIndex, 0, TimeUnit.MILLISECONDS);
			sendManeuverStateToHandler(inManeuverIndex);
		}
	}

	public int stateOfManeuverAtIndex(int inManeuverIndex) {

		return maneuverStates[inManeuverIndex];
	}

	public float lengthOfManeuverAtIndex(int inManeuverIndex) {
		// Sums the stored gaps to give the time from the first entry to the last in ms: gaps of 0,
		// 30 and 40 give 70. Empty and waiting slots report 0.
		if(maneuverStates[inManeuverIndex] == eManeuverState_Empty
				|| maneuverStates[inManeuverIndex] == eManeuverState_WaitingToRecord) {
			return 0;
		} else {
			long length = 0;
			ArrayList<ManeuverEntry> entryArray = maneuvers.get(inManeuverIndex);
			for(ListIterator<ManeuverEntry> litr = entryArray.listIterator();
				litr.hasNext();) {
				ManeuverEntry entry = litr.next(); 
				length += entry.time;
			}

			return length;
		}
	}

	private void saveManeuverRecording(int inManeuverIndex) {
		FileOutputStream fos = null;
		try {
			// Each save replaces the slot's file in app-private storage with the slot's current
			// list.
			fos = mContext.openFileOutput("maneuver-" + inManeuverIndex, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		ArrayList<ManeuverEntry> recording = maneuvers.get(inManeuverIndex);
		for(int i = 0, iSize = recording.size(); i < iSize; i++) {
			ManeuverEntry entry = recording.get(i);
			String string = entry.getStringRepresentation();
			try {
				// A failed write is logged, and the remaining entries are still written.
				fos.write(string.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadManeuvers() {
		for(int idx = 0; idx < kNumManeuvers; idx++) {
			int size = readManeuverData(idx);
			// A slot with at least one readable entry starts as Ready; otherwise it starts as
			// Empty.
			maneuverStates[idx] = size == 0 ? eManeuverState_Empty : eManeuverState_Ready;
		}
	}

	private int readManeuverData(int inIndex) {
		ArrayList<ManeuverEntry> entryArray = new ArrayList<ManeuverEntry>();
		FileInputStream fis = null;
		try {
			// If the file is missing or unreadable, the IOException is logged, and the finally
			// block still stores whatever entries were read (possibly none). A line that is not
			// a valid entry, such as one with a field that is not a number, is skipped.
			fis = mContext.openFileInput("maneuver-" + inIndex);

			DataInputStream dataIn = new DataInputStream(fis);
			String line;
			while ((line = dataIn.readLine()) != null) {
				try {
					ManeuverEntry entry = new ManeuverEntry(line);
					entryArray.add(entry);
				} catch (HeloAudioGenerator.InvalidManeuverException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
			dataIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			maneuvers.set(inIndex, entryArray);
		}
		return entryArray.size();
	}
	/**
	 * Implemented once per product. On each pass the audio loop calls buildPattern and then
	 * fillBuffer while holding productLock, and turning trim on calls updateTrimValue.
	 */
	public static abstract interface RCProductAudioProducer
	{
		public abstract void buildPattern(ControlValues cv);
		public abstract void updateTrimValue(ControlValues cv, long trimChangeLength);
		public abstract short[] fillBuffer(ControlValues cv);
	};
}
