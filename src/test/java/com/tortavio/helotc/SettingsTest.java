/*
 * Robolectric tests that drive the settings panel by tapping named views of a launched app, then
 * check the activity's getters, the stored preferences, view positions and the commands the app
 * sends. Each test calls launchReturning first. openSettings waits for the controls to slide aside
 * before any setting is tapped. relaunch then shows which choices survive a restart. The sensor
 * tests add shadow sensors before launching.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.tortavio.gtuitoolkit.GTTiledImageView;
import com.tortavio.gtuitoolkit.GTView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class SettingsTest extends LaunchedApp {

	private void openSettings() {
		tap(view("settingsbutton"));
		GTView center = view("CenterPanel");
		// Polls with waitFor rather than checking once, because the controls slide into these
		// positions over time.
		assertTrue("the controls slide away", Host.waitFor(() -> view("ThrottleControl").mX == -200
				&& view("JoystickControl").mX == 800 && center.mX == 400 && center.mY == -480));
	}

	private void done() {
		tap(view("donebutton"));
	}

	@Test
	public void settingsAreChosenSavedAndRestored() throws Exception {
		launchReturning();
		openSettings();
		tap(view("channelB"));
		tap(view("missilesbutton"));
		tap(view("invertCheckbox"));
		assertTrue(preferences().getBoolean("InvertPitch", false));
		tap(view("throttleCheckbox"));
		tap(view("expertCheckbox"));
		// channelB gives channel 1 in the activity, and it is stored as the string "1".
		assertEquals(1, activity.getChannel());
		assertEquals(1, ((GTTiledImageView) view("experticon")).mShownTile);
		assertEquals("1", preferences().getString("Channel", null));
		assertEquals("1", preferences().getString("RCProductType", null));
		assertTrue(preferences().getBoolean("ThrottleOnRight", false));
		assertTrue(preferences().getBoolean("ExpertMode", false));

		done();
		// Changing the channel raises a PowerCycleView popup, which must be dismissed before the
		// controls slide back.
		tap(awaitPopup(PowerCycleView.class), "donebutton");
		assertTrue("the controls slide back, throttle on the right", Host.waitFor(() -> view("ThrottleControl").mX == 601
				&& view("CenterPanel").mX == 201 && view("CenterPanel").mY == 0 && view("JoystickControl").mX == 0));
		GTView well = view("well");
		assertTrue("the thumb is centred in the moved well",
				Host.waitFor(() -> view("thumb").mX == well.mX + 90 - 22));
		raiseThrottle(300);
		// Waits for a sent command whose throttle is above 60 after the 300 raise, then checks the
		// missiles flag and channel on it.
		Command command = awaitCommand(c -> c.throttle() > 60);
		assertTrue(command.missiles);
		// The command carries 2 while the activity reports channel 1.
		assertEquals(2, command.channel());

		relaunch();
		assertEquals(1, activity.getChannel());
		assertEquals(1, activity.getProductType());
		assertTrue(activity.getInvertPitch());
		assertTrue(activity.getExpertMode());
		// A throttle x of 601 shows that ThrottleOnRight was restored on relaunch.
		assertEquals(601, view("ThrottleControl").mX);
	}

	@Test
	public void keepingTheChannelShowsNoPowerCycleNotice() throws Exception {
		launchReturning();
		openSettings();
		tap(view("channelB"));
		tap(view("channelA"));
		assertEquals(0, activity.getChannel());
		done();
		// Tapping channelB then channelA leaves the channel unchanged, so waitFor must still see
		// no popup after 1000.
		assertFalse(Host.waitFor(() -> popup() != null, 1000));
	}

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}

	@Test
	public void tiltingFliesTheHelicopterWithinTheClamps() throws Exception {
		// Added before launchReturning so the orientation sensor already exists when the activity
		// starts.
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		launchReturning();
		openSettings();
		tap(view("tiltbutton"));
		assertTrue(activity.getMotionControl());
		assertTrue(preferences().getBoolean("MotionControl", false));
		assertEquals(1, ((GTTiledImageView) view("controlicon")).mShownTile);
		done();
		// Once tilt control is on, the throttle control ends at x 0.
		assertTrue(Host.waitFor(() -> view("ThrottleControl").mX == 0));
		raiseThrottle(106);

		// landscape here is the display turned 90 degrees: roll is values[1], pitch values[2]
		assertEquals(Surface.ROTATION_90, activity.getWindowManager().getDefaultDisplay().getRotation());
		Sensor orientation = ((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0f, -15f, 22.5f }).build());
		// Roll -15 and pitch 22.5 give a command with yaw 11 and pitch 8.
		awaitCommand(c -> c.yaw() == 11 && c.pitch() == 8);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0f, -90f, -10f }).build());
		// Extreme tilts give 15 on both axes, the clamp the test name refers to.
		awaitCommand(c -> c.yaw() == 15 && c.pitch() == 15);
	}

	@Test
	public void accelerometerAndCompassAlsoTilt() throws Exception {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// The preference is written before launch, so motion control is on without opening
		// settings.
		preferences().edit().putBoolean("MotionControl", true).commit();
		launchReturning();
		raiseThrottle(106);
		SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The field reading is sent first, so the app already has one when the accelerometer event
		// arrives.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0f, 20f, -40f }).build());
		// lying flat: no roll, no pitch
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.81f }).build());
		// Flat on its back, with the field above, the command has yaw 8 and pitch 15.
		awaitCommand(c -> c.yaw() == 8 && c.pitch() == 15);
		// tipped about 38 degrees along the long side, which the landscape display turns into a
		// full roll
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 6f, 7.7f }).build());
		awaitCommand(c -> c.yaw() == 15 && c.pitch() == 15);
	}

	@Test
	public void lockKeepsTheCurrentOrientation() throws Exception {
		launchReturning();
		// Unlocked, the activity asks for sensor landscape, which lets the display turn between
		// the two landscape rotations.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		openSettings();
		tap(view("lockCheckbox"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(preferences().getBoolean("LockScreenOrientation", false));
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, preferences().getInt("LockedOrientation", -1));
		// Besides the orientation, the lock stores the display's rotation at the moment of
		// locking.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getRotation(), preferences().getInt("LockedRotation", -1));

		relaunch();
		// After relaunch the fixed landscape request comes back from the stored lock.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
