/*
 * Gives buttons an optional pixel-exact hit test: after setIrregular, and only in subclasses whose
 * supportsIrregular returns true, a point counts as inside only where the pixel under it in
 * getBitmap's current image has nonzero alpha; in every other case GTView's own hit test decides.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Base of the buttons. An irregular button that supports it takes a touch only where its
 * current bitmap is not transparent.
 */
public abstract class GTBaseButton extends GTView {

	private static final String TAG = "GTBaseButton";
	private static final boolean D = false;

	protected boolean bPressed = false;
	private boolean bIrregular = false;

	public GTBaseButton(Context c, int inX, int inY, int inWidth, int inHeight) {
		super(c, inX, inY, inWidth, inHeight);
		mHandlesTouchEvents = true;
	}

	protected abstract boolean supportsIrregular();

	protected abstract Bitmap getBitmap();

	public void setIrregular() {
		bIrregular = true;
	}

	@Override
	protected boolean hitTest(int hitX, int hitY) {
		if (!bIrregular || !supportsIrregular()) {
			return super.hitTest(hitX, hitY);
		}
		Bitmap bitmap = getBitmap();
		// Window coordinates become bitmap coordinates, because the bitmap is drawn at mX, mY:
		// with mX 100, a touch at x 110 reads column 10.
		int x = hitX - mX;
		int y = hitY - mY;
		// contains() takes the right and bottom edges too, which lie outside the bitmap.
		if (bitmap == null || x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
			return false;
		}
		return Color.alpha(bitmap.getPixel(x, y)) != 0;
	}
}
