/*
 * Walks through the app's popups and the preferences they save. These are the product selector,
 * the pre-flight screen with its never-again checkbox, and the movie selector that starts
 * MovieActivity. They also include the dongle popup, which follows the headset state, and the
 * expert suggestion that comes once after enough throttle time. Each test sets preferences and the
 * headset, launches, and taps views by name. It then checks popups, views, started intents and
 * preferences, often again after a relaunch.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.tortavio.gtuitoolkit.GTArrayImageView;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTTiledImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class PopupsTest extends LaunchedApp {

	@Test
	public void firstLaunchAsksForTheProductAndSavesIt() throws Exception {
		headset(true);
		launch();
		// Choosing missiles shows both fire buttons, hides the led button and stores the product
		// type as the string "1".
		tap(awaitPopup(ProductSelector.class), "missilesbutton");
		assertFalse(view("fireleft").isHidden());
		assertFalse(view("fireright").isHidden());
		assertTrue(view("ledbutton").isHidden());
		assertEquals("1", preferences().getString("RCProductType", null));
		assertTrue(preferences().getBoolean("ProductSelectorShown", false));

		tap(awaitPopup(PreflightView.class), "letsfly");
		assertTrue(Host.waitFor(() -> popup() == null));
		raiseThrottle(100);
		// The first command with any throttle must use the missiles encoding.
		assertTrue(awaitCommand(c -> c.throttle() > 0).missiles);

		relaunch();
		// After the relaunch, the saved flag keeps the selector away for at least 500 ms.
		assertFalse(Host.waitFor(() -> popup() instanceof ProductSelector, 500));
	}

	@Test
	public void preFlightShowsUntilNeverAgainAndLetsFly() throws Exception {
		headset(true);
		launch();
		tap(awaitPopup(ProductSelector.class), "classicbutton");
		GTPopup preflight = awaitPopup(PreflightView.class);
		tap(preflight, "letsfly");
		// letsfly without the checkbox leaves PreFlightShown false, so the screen shows again on
		// the next launch.
		assertFalse(preferences().getBoolean("PreFlightShown", true));

		relaunch();
		preflight = awaitPopup(PreflightView.class);
		tap(preflight, "neveragaincheckbox");
		assertFalse("the checkbox alone saves nothing", preferences().getBoolean("PreFlightShown", false));
		tap(preflight, "letsfly");
		// Only letsfly with the box checked saves the flag.
		assertTrue(preferences().getBoolean("PreFlightShown", false));

		relaunch();
		assertFalse(Host.waitFor(() -> popup() != null, 500));
	}

	@Test
	public void learnMoreOpensTheVideosAndExitChecksTheHeadset() throws Exception {
		headset(false);
		launch();
		tap(awaitPopup(ProductSelector.class), "classicbutton");
		tap(awaitPopup(PreflightView.class), "learnmore");
		GTPopup movies = awaitPopup(MovieSelectorView.class);

		int[] buttons = { R.raw.video1c, R.raw.video2c, R.raw.video3c };
		String[] names = { "throttle", "control", "trim" };
		// Button i must start MovieActivity with buttons[i] as its "RESOURCE" extra.
		for (int i = 0; i < names.length; i++) {
			tap(movies, names[i]);
			// Each call takes the intent off the queue, so every pass reads the intent its own tap
			// started.
			Intent play = shadowOf(activity).getNextStartedActivity();
			assertEquals(MovieActivity.class.getName(), play.getComponent().getClassName());
			assertEquals(buttons[i], play.getIntExtra("RESOURCE", 0));
		}
		// The started intent is only recorded, so MovieActivity is built here with the same extra
		// to check playback.
		Intent play = new Intent(activity, MovieActivity.class).putExtra("RESOURCE", R.raw.video2c);
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) movie.findViewById(R.id.videoView));
		// The video URI is the package name followed by the raw resource id.
		assertEquals("android.resource://com.tortavio.helotc/" + R.raw.video2c, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertTrue(app().getResources().openRawResource(R.raw.video2c).available() > 0);

		tap(movies, "exit");
		// The headset is unplugged, so leaving the movie selector leads to the dongle popup.
		awaitPopup(DeviceView.class);
	}

	@Test
	public void dongleCheckFollowsTheHeadset() throws Exception {
		preferences().edit().putBoolean("ProductSelectorShown", true).putBoolean("PreFlightShown", true).commit();
		headset(false);
		launch();
		GTPopup device = awaitPopup(DeviceView.class);
		GTArrayImageView connected = (GTArrayImageView) device.findViewByName("connected");
		GTTiledImageView icon = (GTTiledImageView) view("connectionstatus");
		// With no headset, connected shows index 1 and the status icon shows tile 0; plugging in
		// flips both.
		assertEquals(1, connected.mShownIndex);
		assertEquals(0, icon.mShownTile);

		tap(device, "learnmore");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		plug(1);
		assertEquals(0, connected.mShownIndex);
		assertEquals(1, icon.mShownTile);
		assertTrue(Host.waitFor(() -> popup() == null));

		// Unplugging sets the icon back and opens the dongle popup again; dismiss closes it.
		plug(0);
		assertEquals(0, icon.mShownTile);
		device = awaitPopup(DeviceView.class);
		tap(device, "dismiss");
		assertTrue(Host.waitFor(() -> popup() == null));
	}

	private void plug(int state) {
		// ACTION_HEADSET_PLUG carries "state" 1 for plugged and 0 for unplugged; idling lets
		// receivers act before the asserts.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void twentyMinutesOfThrottleSuggestExpertModeOnce() throws Exception {
		// The stored throttle time starts at exactly 20 minutes, so one more millisecond passes
		// the mark.
		preferences().edit().putLong("ThrottleTime", 20 * 60 * 1000).commit();
		launchReturning();
		raiseThrottle(100);
		// Throttle time is counted in whole milliseconds of this clock and has to pass 20 minutes.
		long raised = System.currentTimeMillis();
		// Waits until the clock has moved on by at least a millisecond before idling.
		Host.waitFor(() -> System.currentTimeMillis() > raised);
		idleThrottle();
		assertEquals(0f, activity.mAudioGenerator.getThrottle(), 0f);
		// sleep blocks this thread without running the main looper, so the popup can't appear
		// until awaitPopup idles it.
		Thread.sleep(3000);
		assertNull("the suggestion waits for the UI thread", popup());
		tap(awaitPopup(ExpertView.class), "donebutton");
		assertTrue(Host.waitFor(() -> popup() == null));
		assertTrue(Host.waitFor(() -> preferences().getBoolean("SuggestedExpert", false)));

		// Once SuggestedExpert is stored, another round of throttle must open no popup within
		// three seconds.
		raiseThrottle(100);
		idleThrottle();
		assertFalse(Host.waitFor(() -> popup() != null, 3000));
	}
}
