/*
 * Runs the app under Robolectric the way Android would. launch builds the manifest's launcher
 * activity through its lifecycle and then hands the engine's SurfaceView a surface. touch and tap
 * send it MotionEvents and then drain the main looper. waitFor polls a condition while it keeps
 * that looper running. field reads private state by reflection so that tests can inspect it. An
 * engine must come from launch before touch or tap can reach it.
 */
package com.tortavio.helotc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.tortavio.gtuitoolkit.GTUIEngine;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric as the app's host: launches the manifest's launcher activity, gives the engine's
 * SurfaceView its surface through the SurfaceHolder callbacks, and sends touches to it as
 * MotionEvents, as Android would.
 */
final class Host {
	private Host() {
	}

	static ActivityController<BaseActivity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher activity is resolved from the package manager, so the test follows whatever
		// the manifest declares; asSubclass throws ClassCastException if that activity is not a
		// BaseActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends BaseActivity> activityClass =
				Class.forName(launcher.getComponent().getClassName()).asSubclass(BaseActivity.class);
		@SuppressWarnings("unchecked")
		ActivityController<BaseActivity> controller =
				(ActivityController<BaseActivity>) Robolectric.buildActivity(activityClass, launcher).setup();
		GTUIEngine engine = controller.get().getEngine();
		// Android gives a surface only to a SurfaceView that is on screen.
		if (engine != null && engine.surfaceView.isAttachedToWindow()) {
			DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			// Every registered callback gets surfaceCreated before the single surfaceChanged, the
			// order a device uses; the size is the screen in pixels, for example 800x480 under an
			// mdpi landscape config.
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(engine.surfaceView).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
		}
		return controller;
	}

	/** Sends one touch of pointer 0 to the engine's SurfaceView. */
	static void touch(GTUIEngine engine, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state, so every call stands on its
		// own timing-wise.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		engine.surfaceView.dispatchTouchEvent(event);
		// The event goes back to the pool once dispatch returns, so a handler that keeps it must
		// copy it first.
		event.recycle();
		// Idling runs whatever the touch posted to the main thread before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(GTUIEngine engine, float x, float y) {
		touch(engine, MotionEvent.ACTION_DOWN, x, y);
		touch(engine, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Waits up to ten seconds for the condition, running the main looper meanwhile. The time is
	 * kept on System.nanoTime(), the clock that the app's scheduled work runs on.
	 */
	static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 10000);
	}

	static boolean waitFor(BooleanSupplier condition, long millis) {
		// Comparing by subtraction stays correct if nanoTime wraps; millis 100 puts the end
		// 100000000 ns after now.
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		// The condition is tested before the deadline, so a condition that is already true returns
		// true even with zero millis; waitFor(() -> false, 100) is a 100 ms pause that keeps the
		// looper running.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() - end > 0) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and gives up, reporting false just as a timeout
				// would.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Reads an engine field that the app keeps private, such as the popup on show. */
	static Object field(Object owner, Class<?> declaring, String name) {
		try {
			Field field = declaring.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			// A missing field or a failed access fails the test rather than returning null.
			throw new AssertionError(e);
		}
	}
}
