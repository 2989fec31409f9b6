/*
 * Drives the control screen with touches and checks both the views and the command words the audio
 * generator sends. It covers throttle limits in beginner and expert mode, joystick yaw and pitch
 * with recentering and inverted pitch, several fingers at once, trim in both protocols, the LED
 * and missile buttons, and autoland.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTArrayImageView;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTUIEngine;
import com.tortavio.gtuitoolkit.GTView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ControlsTest extends LaunchedApp {
	/**
	 * The throttle lights' normal and autoland colors, as checked by shows.
	 */
	private static final int BLUE = Color.rgb(0x2E, 0x8B, 0xFF);
	private static final int ORANGE = Color.rgb(0xFF, 0x8C, 0x1A);

	@Test
	public void throttleDragReachesTheCommandWithinTheBeginnerLimit() throws Exception {
		launchReturning();
		ThrottleControl throttle = (ThrottleControl) view("ThrottleControl");
		GTImageView mask = ((GTImageView) view("chevrons")).getMask();
		assertTrue(throttle.bChevronsAnimating);
		// While idle, the chevrons' mask keeps moving up; mY below -10 shows it has run.
		assertTrue("the chevrons run while idle", Host.waitFor(() -> mask.mY < -10));

		raiseThrottle(106);
		// Raising to 106 gives a throttle of 0.25, which the command carries as 23, and it stops
		// the chevrons.
		assertEquals(0.25f, activity.mAudioGenerator.getThrottle(), 0.001f);
		assertFalse(throttle.bChevronsAnimating);
		awaitCommand(c -> c.throttle() == 23);
		assertTrue("the lights follow", shows(36, 454, BLUE));

		raiseThrottle(300);
		assertEquals("a step past the beginner limit stops at it", 0.5f, activity.mAudioGenerator.getThrottle(), 0.001f);

		idleThrottle();
		assertTrue(throttle.bChevronsAnimating);
	}

	@Test
	public void expertThrottleGoesToFull() throws Exception {
		// ExpertMode lifts the 0.5 cap, so 436 gives full throttle, sent as 95.
		launchReturning("ExpertMode");
		raiseThrottle(436);
		assertEquals(1f, activity.mAudioGenerator.getThrottle(), 0.001f);
		awaitCommand(c -> c.throttle() == 95);
	}

	@Test
	public void joystickDragSetsYawAndPitchAndReleaseRecenters() throws Exception {
		launchReturning();
		raiseThrottle(106);
		GTView well = view("well");
		GTView thumb = view("thumb");
		// The well's center is 90 px in from its corner, and the resting thumb sits 22 px up and
		// left of that center.
		float cx = well.mX + 90;
		float cy = well.mY + 90;
		int restX = thumb.mX;
		int restY = thumb.mY;
		assertEquals(cx - 22, restX, 1);
		assertEquals(cy - 22, restY, 1);

		clearCommands();
		drag(cx, cy, cx + 24, cy - 24, false);
		// A 24 px offset right and up moves yaw and pitch from the center value 8 to 11.
		awaitCommand(c -> c.yaw() == 11 && c.pitch() == 11);
		assertEquals(restX + 24, thumb.mX, 1);
		assertEquals(restY - 24, thumb.mY, 1);

		// Lifting the finger must bring the commands back to 8 and 8 and the thumb back to its
		// resting place.
		Host.touch(engine, MotionEvent.ACTION_UP, cx + 24, cy - 24);
		clearCommands();
		awaitCommand(c -> c.yaw() == 8 && c.pitch() == 8);
		assertTrue("the thumb slides back", Host.waitFor(() -> thumb.mX == restX && thumb.mY == restY));

		// With InvertPitch the same upward drag gives pitch 5, which is 3 below center instead of
		// 3 above.
		preferences().edit().putBoolean("InvertPitch", true).commit();
		relaunch();
		raiseThrottle(106);
		clearCommands();
		drag(cx, cy, cx + 24, cy - 24, false);
		awaitCommand(c -> c.yaw() == 11 && c.pitch() == 5);
	}

	/** Sends one event of several fingers, each given as {id, x, y}; index names the one acting. */
	private void fingers(int action, int index, float[]... fingers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) fingers[i][0];
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][1];
			coords[i].y = fingers[i][2];
		}
		long now = SystemClock.uptimeMillis();
		// The pointer index is packed into the action, so index picks the acting finger by its
		// place in this event, while each finger keeps its own id.
		MotionEvent event = MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				fingers.length, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		engine.surfaceView.dispatchTouchEvent(event);
		event.recycle();
		// Idles the main looper so that work posted by the touch handling runs before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachLiftedFingerReleasesOnlyItsOwnControl() throws Exception {
		launchReturning();
		raiseThrottle(106);
		GTView well = view("well");
		GTView left = view("lefttrim");
		float cx = well.mX + 90;
		float cy = well.mY + 90;
		// Three fingers, with ids 0, 1 and 2, land on the throttle, the joystick center and the
		// left trim.
		float[] throttleFinger = { 0, view("ThrottleControl").mX + 100, 300 };
		float[] stick = { 1, cx, cy };
		float[] trimFinger = { 2, left.mX + 20, left.mY + 20 };
		fingers(MotionEvent.ACTION_DOWN, 0, throttleFinger);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, throttleFinger, stick);
		stick = new float[] { 1, cx + 24, cy - 24 };
		fingers(MotionEvent.ACTION_MOVE, 0, throttleFinger, stick);
		fingers(MotionEvent.ACTION_POINTER_DOWN, 2, throttleFinger, stick, trimFinger);
		// Lifts the throttle finger, index 0, while the stick and trim stay down. The commands
		// must still carry 0x200, the flag a held left trim gives in
		// classicTrimSendsTrimBitsWhileHeld, along with the stick's 11 and 11.
		fingers(MotionEvent.ACTION_POINTER_UP, 0, throttleFinger, stick, trimFinger);
		clearCommands();
		awaitCommand(c -> c.has(0x200) && c.yaw() == 11 && c.pitch() == 11);

		// The trim finger is now the second of the event, but keeps its id.
		fingers(MotionEvent.ACTION_POINTER_UP, 1, stick, trimFinger);
		clearCommands();
		awaitCommand(c -> !c.has(0x200) && c.yaw() == 11 && c.pitch() == 11);
		fingers(MotionEvent.ACTION_UP, 0, stick);
		// The pool and its list are private, so they are read through Host.field.
		Object pool = Host.field(engine, GTUIEngine.class, "mTouchEventPool");
		assertEquals("each event went back to the pool once", 1, ((List<?>) Host.field(pool, pool.getClass(), "mAvailable")).size());
	}

	@Test
	public void classicTrimSendsTrimBitsWhileHeld() throws Exception {
		launchReturning();
		raiseThrottle(106);
		GTView left = view("lefttrim");
		GTArrayImageView rotate = (GTArrayImageView) view("rotateleft");
		// Pressing the left trim shows the turning animation in place of the trim label.
		Host.touch(engine, MotionEvent.ACTION_DOWN, left.mX + 20, left.mY + 20);
		assertFalse(rotate.isHidden());
		assertTrue(view("trimlabel").isHidden());
		assertTrue("the trim animation turns", Host.waitFor(() -> rotate.mShownIndex != 0));
		clearCommands();
		// A command with 0x200 arrives and still carries a nonzero throttle.
		assertTrue(awaitCommand(c -> c.has(0x200)).throttle() > 0);

		Host.touch(engine, MotionEvent.ACTION_UP, left.mX + 20, left.mY + 20);
		assertTrue(rotate.isHidden());
		clearCommands();
		awaitCommand(c -> !c.has(0x200));

		GTView right = view("righttrim");
		Host.touch(engine, MotionEvent.ACTION_DOWN, right.mX + 20, right.mY + 20);
		clearCommands();
		// The right trim sets 0x100 instead, without 0x200.
		assertFalse(awaitCommand(c -> c.has(0x100)).has(0x200));
		Host.touch(engine, MotionEvent.ACTION_UP, right.mX + 20, right.mY + 20);
	}

	@Test
	public void missilesTrimStepsWhileHeld() throws Exception {
		// RCProductType "1" switches the generator to the Missiles encoding, where trim starts at
		// 32 and climbs while the left trim is held.
		preferences().edit().putString("RCProductType", "1").commit();
		launchReturning();
		raiseThrottle(106);
		assertEquals(32, awaitCommand(c -> c.missiles).trim());
		GTView left = view("lefttrim");
		Host.touch(engine, MotionEvent.ACTION_DOWN, left.mX + 20, left.mY + 20);
		clearCommands();
		awaitCommand(c -> c.trim() >= 35);
		Host.touch(engine, MotionEvent.ACTION_UP, left.mX + 20, left.mY + 20);
		// Waits out the buffers written before the release, then checks that two samples 300 ms
		// apart carry the same trim.
		Host.waitFor(() -> false, 300);
		clearCommands();
		int held = lastCommand().trim();
		Host.waitFor(() -> false, 300);
		assertEquals("the trim stays where it was let go", held, lastCommand().trim());
	}

	@Test
	public void ledButtonFlagsTheNextCommandsOnlyWhereItIsDrawn() throws Exception {
		launchReturning();
		GTView led = view("ledbutton");
		assertFalse(led.isHidden());
		clearCommands();
		Host.tap(engine, led.mX + 2, led.mY + 2);
		// Before any throttle the generator writes silence, so a command appearing within 300 ms
		// could only come from this tap 2 px inside the corner of the round button's box.
		assertFalse("a corner outside the round button", Host.waitFor(() -> lastCommand() != null, 300));

		tap(led);
		// A tap on the button itself must make the next commands carry 0x80.
		awaitCommand(c -> c.has(0x80));
	}

	@Test
	public void missileButtonsFlagTheNextCommands() throws Exception {
		preferences().edit().putString("RCProductType", "1").commit();
		launchReturning();
		assertTrue(view("ledbutton").isHidden());
		clearCommands();
		tap(view("fireleft"));
		Command left = awaitCommand(c -> c.has(0x10));
		assertTrue(left.missiles);
		assertFalse(left.has(0x08));
		// Lets the left fire's commands pass before the right one is tried, so each flag is
		// checked alone.
		Host.waitFor(() -> false, 200);
		clearCommands();
		tap(view("fireright"));
		Command right = awaitCommand(c -> c.has(0x08));
		assertFalse(right.has(0x10));
	}

	@Test
	public void autolandRampsTheThrottleDownWhileTheTrackIsLocked() throws Exception {
		launchReturning();
		raiseThrottle(170);
		ThrottleControl throttle = (ThrottleControl) view("ThrottleControl");
		// The autoland steps are scheduled on System.nanoTime(), so its length is measured on that clock.
		long start = System.nanoTime();
		tap(view("landbutton"));
		assertTrue(throttle.bAutolanding);
		// Tapping land locks the track and turns its lights orange, and a later drag must not
		// raise the throttle.
		assertTrue("the lights turn orange", shows(36, 454, ORANGE));
		float before = activity.mAudioGenerator.getThrottle();
		raiseThrottle(100);
		assertTrue("the track ignores touches", activity.mAudioGenerator.getThrottle() <= before);

		assertTrue(Host.waitFor(() -> activity.mAudioGenerator.getThrottle() == 0f, 12000));
		long took = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		// The ramp from 170 down to zero must take between 3.5 and 8 seconds.
		assertTrue("took " + took, took >= 3500 && took < 8000);
		assertTrue(Host.waitFor(() -> !throttle.bAutolanding));
		assertTrue("idle again, the chevrons run", throttle.bChevronsAnimating);
	}
}
