/*
 * Checks maneuver recording and playback from end to end. A record button moves a slot from empty
 * to waiting, recording, ready and playback. The recording is saved to a maneuver-N file in the
 * app's files dir and loads back after a relaunch. Other tests write these files directly to check
 * that two slots play together, that a line with an empty value is skipped, and that holding a
 * ready button deletes the slot. Timings are measured on the same clocks the generator uses.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTArrayImageView;
import com.tortavio.gtuitoolkit.GTProgressBar;
import com.tortavio.gtuitoolkit.GTScrollView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ManeuverTest extends LaunchedApp {

	/** One throttle step, made in a single move so the recorder keeps it. */
	private void setThrottle(float fromY, float toY) {
		float x = view("ThrottleControl").mX + 100;
		Host.touch(engine, MotionEvent.ACTION_DOWN, x, fromY);
		// A single move jumps straight to toY, so the generator sees one throttle change instead
		// of the four that drag makes.
		Host.touch(engine, MotionEvent.ACTION_MOVE, x, toY);
		Host.touch(engine, MotionEvent.ACTION_UP, x, toY);
	}

	private int state(int index) {
		// Slot indexes start at 0: recordbutton1 is slot 0 and recordbutton3 is slot 2.
		return activity.mAudioGenerator.stateOfManeuverAtIndex(index);
	}

	@Test
	public void recordSaveLoadPlayAndStop() throws Exception {
		launchReturning();
		GTArrayButton button = (GTArrayButton) view("recordbutton1");
		GTScrollView status = (GTScrollView) view("statusscrollview");
		GTProgressBar progress = (GTProgressBar) view("progressbar");
		assertEquals(0, button.mShownIndex);

		// The first tap only arms slot 0; recording begins with the throttle change below, and the
		// status view scrolls to its meter page at offset 100.
		tap(button);
		assertEquals(HeloAudioGenerator.eManeuverState_WaitingToRecord, state(0));
		assertEquals(1, button.mShownIndex);
		assertTrue("the meter page shows", Host.waitFor(() -> status.yOffset == 100));
		assertEquals(0, ((GTArrayImageView) view("maneuverstatus")).mShownIndex);

		setThrottle(458, 352);
		// The generator stamps its entries with System.currentTimeMillis(), so the gap between
		// the two changes is measured on that clock.
		long firstChange = System.currentTimeMillis();
		assertEquals(HeloAudioGenerator.eManeuverState_Recording, state(0));
		// Waiting for the bar to pass 2 percent lets time pass between the two throttle changes.
		assertTrue("the bar fills", Host.waitFor(() -> progress.progress > 0.02f));
		long secondChange = System.currentTimeMillis();
		// Idles the throttle as the second recorded change; the tap after it ends the recording.
		setThrottle(40, 455);
		tap(button);
		assertEquals(HeloAudioGenerator.eManeuverState_Ready, state(0));
		assertEquals(2, button.mShownIndex);
		assertTrue(Host.waitFor(() -> status.yOffset == 0));
		List<String> lines = Files.readAllLines(new File(app().getFilesDir(), "maneuver-0").toPath(), StandardCharsets.UTF_8);
		// One line for each of the two throttle changes.
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("1,2,0.25,0"));
		// The fourth comma field of the second line is read as the time since the first entry, and
		// it can't be shorter than the gap measured here.
		long gap = Long.parseLong(lines.get(1).split(",")[3]);
		assertTrue("gap " + gap, gap >= secondChange - firstChange);

		// The relaunch destroys the activity, so slot 0 can only come back as ready from its file.
		relaunch();
		button = (GTArrayButton) view("recordbutton1");
		assertEquals("saved maneuvers load at start", HeloAudioGenerator.eManeuverState_Ready, state(0));
		assertEquals(2, button.mShownIndex);

		// Playback steps are scheduled on System.nanoTime(), so its timing is measured on that clock.
		long start = System.nanoTime();
		tap(button);
		assertEquals(HeloAudioGenerator.eManeuverState_Playback, state(0));
		assertEquals(2, ((GTArrayImageView) view("maneuverstatus")).mShownIndex);
		awaitCommand(c -> c.throttle() == 23);
		assertTrue(Host.waitFor(() -> state(0) == HeloAudioGenerator.eManeuverState_Ready));
		long played = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		// Playback can't finish sooner than the recorded gap.
		assertTrue("played in " + played + " ms, gap " + gap, played >= gap);
		// Playback leaves the throttle at the last recorded value, zero.
		assertEquals(0f, activity.mAudioGenerator.getThrottle(), 0f);

		tap(button);
		// A second playback: this waits for the first entry's 0.25 to take effect before the next
		// tap stops it.
		assertTrue(Host.waitFor(() -> activity.mAudioGenerator.getThrottle() == 0.25f));
		tap(button);
		assertEquals("a tap during playback stops it", HeloAudioGenerator.eManeuverState_Ready, state(0));
		// Waits past the gap plus 200 ms; a stopped playback must never apply the second entry, so
		// the throttle stays at 0.25.
		Host.waitFor(() -> false, gap + 200);
		assertEquals(0.25f, activity.mAudioGenerator.getThrottle(), 0f);
	}

	@Test
	public void twoSavedManeuversPlayAtOnceAndADamagedLineIsSkipped() throws Exception {
		// The middle line of slot 0 has an empty third field and must be skipped while the file
		// still loads as ready.
		Files.write(new File(app().getFilesDir(), "maneuver-0").toPath(), "1,2,0.25,0\n1,2,,300\n1,0,0.5,300\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(app().getFilesDir(), "maneuver-1").toPath(), "1,1,0.5,0\n1,1,0.0,600\n".getBytes(StandardCharsets.UTF_8));
		launchReturning();
		assertEquals(HeloAudioGenerator.eManeuverState_Ready, state(0));
		assertEquals(300f, activity.mAudioGenerator.lengthOfManeuverAtIndex(0), 0f);

		tap(view("recordbutton1"));
		tap(view("recordbutton2"));
		assertEquals(HeloAudioGenerator.eManeuverState_Playback, state(0));
		assertEquals(HeloAudioGenerator.eManeuverState_Playback, state(1));
		assertTrue(Host.waitFor(() -> state(0) == HeloAudioGenerator.eManeuverState_Ready
				&& state(1) == HeloAudioGenerator.eManeuverState_Ready));
		// The final throttle is slot 0's first value.
		assertEquals("each plays its own entries", 0.25f, activity.mAudioGenerator.getThrottle(), 0f);
	}

	@Test
	public void holdingAReadyManeuverDeletesIt() throws Exception {
		Files.write(new File(app().getFilesDir(), "maneuver-2").toPath(), "1,2,0.25,0\n1,2,0.0,500\n".getBytes(StandardCharsets.UTF_8));
		launchReturning();
		GTArrayButton button = (GTArrayButton) view("recordbutton3");
		assertEquals(HeloAudioGenerator.eManeuverState_Ready, state(2));

		// A down with no up holds the button; deletion then happens within the four seconds waited
		// below.
		Host.touch(engine, MotionEvent.ACTION_DOWN, button.mX + 10, button.mY + 10);
		assertEquals("the delete meter", 1, ((GTArrayImageView) view("maneuverstatus")).mShownIndex);
		// the record icon comes back once the emptied file is saved
		assertTrue(Host.waitFor(() -> button.mShownIndex == 0, 4000));
		assertEquals(HeloAudioGenerator.eManeuverState_Empty, state(2));
		// The file is kept but emptied to zero bytes.
		assertEquals(0, new File(app().getFilesDir(), "maneuver-2").length());
		// The release after deletion must not start a playback.
		Host.touch(engine, MotionEvent.ACTION_UP, button.mX + 10, button.mY + 10);
		assertEquals("the release plays nothing", HeloAudioGenerator.eManeuverState_Empty, state(2));
	}
}
