/*
 * Launches the app on several screen shapes and checks the resulting screen. It covers the three
 * panels and sample pixels on 800x480, filler around the layout on a larger screen, the device
 * report and its mail on a screen too small, the multitouch notice, the consumed menu key and the
 * help page.
 */
package com.tortavio.helotc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tortavio.gtuitoolkit.GTView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

public class ControlScreenTest extends LaunchedApp {

	@Test
	public void controlScreenIsBuiltFromTheLayoutAndDrawn() throws Exception {
		launchReturning();
		GTView throttle = view("ThrottleControl");
		GTView center = view("CenterPanel");
		GTView joystick = view("JoystickControl");
		// On the 800-wide screen the throttle starts at the left edge, the center panel at x 200,
		// and the joystick panel ends on the right edge.
		assertEquals(0, throttle.mX);
		assertEquals(200, center.mX);
		assertEquals(800, joystick.mX + joystick.mWidth);
		// the joystick's LED button, the center panel's background and the throttle's light track
		assertTrue(shows(699, 98, Color.rgb(0xD8, 0xC0, 0x10)));
		assertTrue(shows(400, 330, Color.rgb(0x26, 0x2C, 0x33)));
		assertTrue(shows(100, 400, Color.rgb(0x3A, 0x43, 0x4C)));
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void largerScreenGetsFillersAroundTheLayout() throws Exception {
		launchReturning();
		int filler = Color.rgb(0x31, 0x32, 0x34);
		assertTrue(shows(500, 60, filler));
		assertTrue(shows(50, 300, filler));
		assertTrue(shows(1000, 300, filler));
		// The 800-wide layout now sits between x 112 and 912, leaving (1024 − 800) / 2 = 112 on
		// each side for the fillers.
		assertEquals(112, view("ThrottleControl").mX);
		assertEquals(120, view("ThrottleControl").mY);
		assertEquals(912, view("JoystickControl").mX + view("JoystickControl").mWidth);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-port-mdpi")
	public void unsupportedScreenReportsTheDeviceAndMailsIt() throws Exception {
		launch();
		// No layout fits, so no engine is made, and the unsupported screen shows the build values
		// and the screen size.
		assertNull(engine);
		assertEquals(Build.MANUFACTURER, ((TextView) activity.findViewById(R.id.manufacturer)).getText().toString());
		assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.model)).getText().toString());
		assertEquals(Build.PRODUCT, ((TextView) activity.findViewById(R.id.product)).getText().toString());
		// For this screen, 320 wide and 470 tall, the size reads with 470 first.
		assertEquals("470 x 320", ((TextView) activity.findViewById(R.id.resolution)).getText().toString());

		activity.findViewById(R.id.email_button).performClick();
		// The mail goes out through a chooser wrapping an ACTION_SEND intent whose text carries
		// the same values.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Manufacturer: " + Build.MANUFACTURER));
		assertTrue(body, body.contains("Resolution: 470 x 320"));
	}

	@Test
	public void badMultitouchDeviceShowsTheNotice() throws Exception {
		ShadowBuild.setManufacturer("HTC");
		ShadowBuild.setModel("HTC Wildfire S A510e");
		// With the manufacturer and model set as above, launch shows the bad_multitouch text in
		// the generic view.
		launch();
		TextView generic = (TextView) activity.findViewById(R.id.generic);
		assertEquals(activity.getString(R.string.bad_multitouch), generic.getText().toString());
		assertEquals(View.VISIBLE, generic.getVisibility());
	}

	@Test
	public void menuKeyIsConsumed() throws Exception {
		launchReturning();
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// The menu key returns true, does not finish the activity and opens no popup.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertFalse(activity.isFinishing());
		assertNull(popup());
	}

	@Test
	public void helpButtonOpensTheHelpPageOfTheLanguage() throws Exception {
		launchReturning();
		tap(view("helpbutton"));
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("en", help.getStringExtra("HELP_LANGUAGE"));

		// Starts HelpActivity with the same intent, then checks that the WebView loaded the
		// language's page and that the asset exists and has content.
		HelpActivity page = org.robolectric.Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		ShadowWebView web = shadowOf((android.webkit.WebView) page.findViewById(R.id.webkit));
		assertEquals("file:///android_asset/en/help.html", web.getLastLoadedUrl());
		assertTrue(app().getAssets().open("en/help.html").available() > 0);
	}
}
