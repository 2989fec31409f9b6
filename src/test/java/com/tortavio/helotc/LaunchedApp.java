/*
 * Base class for the launched-app tests. Each test calls one of the launch methods, drives the UI
 * through Host, and inspects the engine's private popup and off-screen bitmap. A ShadowAudioTrack
 * listener is registered before each test. It decodes every buffer the app writes into commands,
 * which test code reads under the same lock. After each test the activity is paused, given time to
 * finish its frame, and then stopped and destroyed.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTUIEngine;
import com.tortavio.gtuitoolkit.GTView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Launches the app from its launcher activity on an 800x480 landscape screen and records the
 * commands that the generator streams to the audio track, decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LaunchedApp {
	/**
	 * Stays null until a test launches; finish checks it so a test that never launched tears down
	 * nothing.
	 */
	protected ActivityController<BaseActivity> controller;
	protected BaseActivity activity;
	protected GTUIEngine engine;
	/**
	 * True once pause has run on the current controller, so finish does not pause twice; relaunch
	 * clears it for the new controller.
	 */
	private boolean paused;

	/** Decoded commands in the order they were written; null stands for a silent buffer. */
	protected final List<Command> commands = new ArrayList<Command>();

	/**
	 * Runs for every buffer written; the list is capped by dropping the oldest 10000 once it holds
	 * more than 20000, so at 20001 entries a new buffer leaves 10002.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
		Command command = Command.decode(data);
		synchronized (commands) {
			if (commands.size() > 20000) {
				commands.subList(0, 10000).clear();
			}
			commands.add(command);
		}
	};

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener(recorder);
	}

	@After
	public void finish() {
		// The listener registry is static, so removing the recorder keeps this instance from
		// receiving the next test's audio.
		ShadowAudioTrack.removeAudioDataListener(recorder);
		if (controller != null) {
			if (!paused) {
				pause();
			}
			// A paused engine finishes the frame it is drawing before it waits.
			Host.waitFor(() -> false, 100);
			// Stop before destroy, the order Android uses when it ends an activity.
			controller.stop().destroy();
		}
		// The bad-multitouch start leaves its engine's update thread waiting with the engines'
		// shared semaphore, which would starve the next test's engine.
		if (engine != null && activity.getEngine() != null) {
			engine.cleanup();
		}
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void headset(boolean plugged) {
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
	}

	protected void launch() throws Exception {
		controller = Host.launch();
		activity = controller.get();
		engine = activity.getEngine();
	}

	/** A returning user with the dongle plugged in: no popup opens at the start. */
	protected void launchReturning(String... extraBooleans) throws Exception {
		android.content.SharedPreferences.Editor editor = preferences().edit();
		// With both flags true the product selector and pre-flight popups are skipped; each extra
		// key, such as "SuggestedExpert", is also set true.
		editor.putBoolean("ProductSelectorShown", true).putBoolean("PreFlightShown", true);
		for (String key : extraBooleans) {
			editor.putBoolean(key, true);
		}
		// commit writes synchronously, so the activity that launch creates next already sees these
		// values.
		editor.commit();
		headset(true);
		launch();
	}

	/** Ends this activity as Android would and launches the app again. */
	protected void relaunch() throws Exception {
		// The same teardown as finish, but paused is reset so the new controller is paused at the
		// end of the test.
		pause();
		Host.waitFor(() -> false, 100);
		controller.stop().destroy();
		paused = false;
		launch();
	}

	protected static android.content.SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	protected void pause() {
		controller.pause();
		paused = true;
	}

	protected GTPopup popup() {
		// Null while no popup shows.
		return (GTPopup) Host.field(engine, GTUIEngine.class, "mPopup");
	}

	@SuppressWarnings("unchecked")
	protected <T extends GTPopup> T awaitPopup(Class<T> type) {
		// First waits for a popup of that class, then pauses 100 ms more so that taps land on its
		// placed views.
		assertTrue("no " + type.getSimpleName(), Host.waitFor(() -> type.isInstance(popup())));
		// The engine names its popup before it attaches and places it.
		Host.waitFor(() -> false, 100);
		return (T) popup();
	}

	protected GTView view(String name) {
		GTView view = engine.findViewByName(name);
		assertNotNull(name, view);
		return view;
	}

	protected void tap(GTView view) {
		// Taps the centre; a view at (100, 200) sized 80x40 is tapped at (140, 220).
		Host.tap(engine, view.mX + view.mWidth / 2f, view.mY + view.mHeight / 2f);
	}

	protected void tap(GTPopup popup, String name) {
		tap(popup.findViewByName(name));
	}

	/** Drags from one point to another in a few moves. */
	protected void drag(float x1, float y1, float x2, float y2, boolean release) {
		Host.touch(engine, MotionEvent.ACTION_DOWN, x1, y1);
		// Four equal steps; from y 458 to 358 the moves go to 433, 408, 383 and 358. Without
		// release the pointer stays down.
		for (int i = 1; i <= 4; i++) {
			Host.touch(engine, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		if (release) {
			Host.touch(engine, MotionEvent.ACTION_UP, x2, y2);
		}
	}

	/** Drags the throttle track (x 60..140, y 20..460 of the throttle) up by dy pixels. */
	protected void raiseThrottle(int dy) {
		float x = view("ThrottleControl").mX + 100;
		// Starts two pixels above the track's bottom end at 460; raiseThrottle(100) ends at 358.
		drag(x, 458, x, 458 - dy, true);
	}

	/** Drags the throttle track from its top to its bottom, which brings it to idle. */
	protected void idleThrottle() {
		float x = view("ThrottleControl").mX + 100;
		// Starts near the top of the track at 40 and ends near its bottom at 455.
		drag(x, 40, x, 455, true);
	}

	protected void clearCommands() {
		synchronized (commands) {
			commands.clear();
		}
	}

	/** Waits for a command written after the last clearCommands that matches. */
	protected Command awaitCommand(Predicate<Command> match) {
		// The one-element array carries the match out of the lambda.
		Command[] found = new Command[1];
		boolean ok = Host.waitFor(() -> {
			synchronized (commands) {
				// The whole list is searched on every poll, so the result is the first matching
				// command since the clear, not the newest; null silent buffers are skipped.
				for (Command command : commands) {
					if (command != null && match.test(command)) {
						found[0] = command;
						return true;
					}
				}
			}
			return false;
		});
		// The failure message waits for any command to exist and then shows the latest one.
		assertTrue("no matching command; the last was " + lastCommand(), ok);
		return found[0];
	}

	protected Command lastCommand() {
		Host.waitFor(() -> {
			synchronized (commands) {
				return !commands.isEmpty();
			}
		});
		synchronized (commands) {
			// The result can be null when the latest buffer was silent.
			return commands.get(commands.size() - 1);
		}
	}

	protected Bitmap screen() {
		// Read again on every call, so a bitmap that the engine replaces is still picked up.
		return (Bitmap) Host.field(engine, GTUIEngine.class, "mOffScreenBitmap");
	}

	/** Waits until the frame shows the colour at that point. */
	protected boolean shows(int x, int y, int color) {
		// Compares the whole ARGB int, so the colour must match exactly.
		return Host.waitFor(() -> screen().getPixel(x, y) == color);
	}
}
