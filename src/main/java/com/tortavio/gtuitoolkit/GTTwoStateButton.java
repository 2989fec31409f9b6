/*
 * Extends GTButton with an on flag and a second pair of images: the on image and a pressed copy
 * built from it. getBitmap picks among them, so the hit test and the drawing follow the state, and
 * drawing in the off state is left to GTButton.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GTButton with a second image, "on", for its on state. A release inside turns it on or off
 * before the listener hears of it.
 */
public class GTTwoStateButton extends GTButton {

	private static final String TAG = "GTTwoStateButton";
	private static final boolean D = false;

	private Bitmap mOnBitmap;
	private Bitmap mOnPressedBitmap;
	private boolean mOn = false;

	public GTTwoStateButton(Context c, JSONObject desc) throws JSONException {
		super(c, desc);
		mOnBitmap = buildBitmap(desc.getJSONObject("on"));
		mOnPressedBitmap = createPressedBitmap(mOnBitmap);
	}

	/**
	 * Redraws only on a change, and tells no listener.
	 */
	public void setOn(boolean inOn) {
		if (inOn != mOn) {
			mOn = inOn;
			setDirty();
		}
	}

	@Override
	protected void onRelease() {
		// Toggling before super.onRelease means the listener already sees the new state, which
		// GTMutualButtons relies on.
		setOn(!mOn);
		super.onRelease();
	}

	@Override
	protected Bitmap getBitmap() {
		if (mOn)
			return bPressed ? mOnPressedBitmap : mOnBitmap;
		return super.getBitmap();
	}

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		if (!mOn) {
			super.doDraw(c, bAll);
			return;
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		c.drawBitmap(getBitmap(), mX, mY, paint);
		// The on branch skips super.doDraw, so it clears the dirty flag itself.
		clearDirty();
	}
}
