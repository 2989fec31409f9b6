/*
 * Draws views onto a 400x100 bitmap under Robolectric's native graphics and checks real pixels. It
 * covers the steps of a fade's alpha, a mask that follows its moved position, a child added after
 * a partial draw, and labels staying inside their boxes for right and unknown alignment.
 */
package com.tortavio.gtuitoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tortavio.helotc.LaunchedApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GTViewDrawingTest extends LaunchedApp {
	/**
	 * JUnit builds a new instance for each test, so every test starts with a fresh, fully
	 * transparent frame.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Bitmap frame = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(frame);

	/** Whether anything was drawn in columns from..to-1. */
	private boolean drawn(int from, int to) {
		for (int x = from; x < to; x++) {
			for (int y = 0; y < frame.getHeight(); y++) {
				if (Color.alpha(frame.getPixel(x, y)) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void fadeMovesTheAlphaFromItsFirstFrame() {
		GTImageView image = new GTImageView(app, 0, 0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		image.setAlpha(0);
		GTImageAlphaTransformer fade = new GTImageAlphaTransformer(image, 255, 0, 255, 1.0f, 1);
		fade.doTransform(0.5f);
		// Half of the 1-second fade gives about 127, with a tolerance of 1 for rounding. The next
		// 0.6 s runs past the end, so the alpha must land exactly on 255 and the fade must be
		// marked done.
		assertEquals(127, image.getAlpha(), 1);
		fade.doTransform(0.6f);
		assertEquals(255, image.getAlpha());
		assertTrue(fade.shouldRemove());
	}

	@Test
	public void maskedImageShowsOnlyWhereTheMaskIsNow() throws Exception {
		// Creates the activity that the JSON-built image is made with.
		launchReturning();
		GTImageView image = new GTImageView(activity, new JSONObject("{name:'i', type:'GTImageView', x:0, y:0,"
				+ " width:10, height:40, color:'RED', mask:{name:'m', type:'GTImageView', x:0, y:0, width:10, height:10, color:'WHITE'}}"));
		image.doDraw(canvas, true);
		assertEquals(Color.RED, frame.getPixel(5, 5));
		// The mask is a separate view: moving the 10x10 white mask to y 30 must move the visible
		// red square from rows 0..9 to rows 30..39.
		image.getMask().setPosition(0, 30);
		frame.eraseColor(Color.TRANSPARENT);
		image.doDraw(canvas, true);
		assertEquals(Color.RED, frame.getPixel(5, 35));
		assertEquals("nothing where the mask was", 0, frame.getPixel(5, 5));
	}

	@Test
	public void childAddedToADrawnTreeIsDrawn() {
		GTView root = new GTView(app, 0, 0, 400, 100);
		GTView group = new GTView(app, 0, 0, 400, 100);
		root.addChild(group);
		// The second draw is partial again (bAll false), so the red box shows only if adding it to
		// an already drawn group gets it drawn.
		root.doDraw(canvas, false);
		GTView box = new GTView(app, 10, 10, 20, 20);
		box.setBackgroundColor(Color.RED);
		group.addChild(box);
		root.doDraw(canvas, false);
		assertEquals(Color.RED, frame.getPixel(15, 15));
	}

	@Test
	public void labelsKeepTheirTextInsideTheirBox() throws Exception {
		GTLabel right = new GTLabel(app, 100, 60, 200, 30, "Right", 20, Color.WHITE, false);
		right.setAlignment(GTLabel.ALIGN_RIGHT);
		right.doDraw(canvas, false);
		// The label's box spans x 100..299, so the right-aligned text must land in the right half
		// of the box and nothing may appear left of x 100.
		assertFalse("nothing left of the box", drawn(0, 100));
		assertTrue(drawn(200, 300));

		frame.eraseColor(Color.TRANSPARENT);
		GTLabel unknown = new GTLabel(app, new JSONObject("{name:'l', x:100, y:60, width:200, height:30,"
				+ " text:'Left', fontSize:20, color:'WHITE', bold:false, align:'justify'}"));
		unknown.doDraw(canvas, false);
		assertTrue("an unknown alignment draws from the left", drawn(100, 150));
		assertFalse(drawn(0, 100));
	}
}
