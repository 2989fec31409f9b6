/*
 * Steps move transformers by hand with chosen elapsed times, so every position follows exactly
 * from speed times time.
 */
package com.tortavio.gtuitoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GTViewMoveTransformerTest {

	@Test
	public void loopingMoveJumpsBackUntilItsLoopsAreSpent() {
		GTView view = new GTView(RuntimeEnvironment.getApplication(), 0, 0, 80, 440);
		GTViewMoveTransformer move = new GTViewMoveTransformer(view, 0, -100, 1.0f, 2);
		move.doTransform(0.5f);
		assertEquals(-50, view.mY);
		// The distance travelled reaches 110 of 100 with a loop left, so the view jumps back to y
		// 0 and the overshoot is dropped.
		move.doTransform(0.6f);
		assertEquals("back at the start for the second run", 0, view.mY);
		assertFalse(move.shouldRemove());
		// 1.2 s at 100 px/s passes the target again on the last loop, so the move ends and the
		// view snaps to -100.
		move.doTransform(1.2f);
		assertEquals("snapped onto the target", -100, view.mY);
		assertTrue(move.shouldRemove());
	}

	@Test
	public void stoppedMoveDoesNotTellItsListener() {
		GTView view = new GTView(RuntimeEnvironment.getApplication(), 0, 0, 10, 10);
		GTViewMoveTransformer move = new GTViewMoveTransformer(view, 100, 0, 0.5f);
		int[] told = new int[1];
		move.listener = transformer -> told[0]++;
		// 100 px in 0.5 s is 200 px/s, so 0.1 s leaves the view at x 20, where the stop holds it.
		move.doTransform(0.1f);
		move.stopTransform();
		assertTrue(move.shouldRemove());
		move.transformDone();
		assertEquals(0, told[0]);
		assertEquals(20, view.mX);
	}
}
