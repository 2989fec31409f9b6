/*
 * A two-state checkbox drawn from four fixed image files, one for each mix of on/off and
 * pressed/unpressed. A touch down marks it pressed. A touch up inside the bounds after such a
 * press flips the state and reports it first to the OnChanged hook and then to the listener. setOn
 * changes the state without calling either of them. doDraw picks and draws the matching image
 * directly at its position.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GTCheckbox extends GTBaseButton {

	private static final String TAG = "GTCheckbox";
	private static final boolean D = false;
	
	private Bitmap mOffBitmap;
	private Bitmap mOnBitmap;
	private Bitmap mOffPressedBitmap;
	private Bitmap mOnPressedBitmap;
	
	private boolean mOn = false;
	private GTCheckboxListener listener = null;
	
	public interface GTCheckboxListener {
		void OnValueChanged(boolean bOn);
	}
	
	public GTCheckbox(Context c, int inX, int inY) {
		super(c, inX, inY, 0, 0);
		mOffBitmap = loadBitmap("btn_check_off.png", true);
		mOnBitmap = loadBitmap("btn_check_on.png", true);
		mOffPressedBitmap = loadBitmap("btn_check_off_pressed.png", true);
		mOnPressedBitmap = loadBitmap("btn_check_on_pressed.png", true);
	}
	
	public GTCheckbox(Context c, JSONObject desc) throws JSONException {
		// Only the position comes from the description; the images are the same fixed files the
		// positional constructor loads.
		this(c, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"));
		
		String name = desc.getString("name");
		if (name != null)
			mName = name;
	}

	@Override
	protected boolean supportsIrregular() {
		return false;
	}

	@Override
	protected Bitmap getBitmap() {
		return null;
	}
	
	public void setListener(GTCheckboxListener inListener)
	{
		listener = inListener;
	}
	
	public boolean isOn()
	{
		return mOn;
	}
	
	public void setOn(boolean inOn)
	{
		// Only a real change marks the view dirty, and no callback fires from here.
		if (inOn != mOn)
		{
			mOn = inOn;
			setDirty();
		}
	}
	
	/**
	 * Subclass hook, called with the new state before the listener is told.
	 */
	protected void OnChanged(boolean bOn) { }
	
	@Override
	public boolean onTouch(GTTouchEvent e) {
		
		boolean bDirty = false;
		
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			bPressed = true;
			bDirty = true;
		}
		else if (e.getAction() == MotionEvent.ACTION_UP) {
			// The state flips only when a press seen by this checkbox ends inside its bounds; a
			// release outside just clears the pressed look.
			if (bPressed)
			{
				if (contains(e.getX(), e.getY()))
				{
					mOn = !mOn;
					OnChanged(mOn);
					if (listener != null)
						listener.OnValueChanged(mOn);
				}
			}
			bPressed = false;
			bDirty = true;
		}
		
		if (bDirty)
			setDirty();
		
		e.setHandler(this);
		return true;
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll) {
		Bitmap bitmap;
		
		if (bPressed)
		{
			if (mOn)
				bitmap = mOnPressedBitmap;
			else
				bitmap = mOffPressedBitmap;
		} else {
			if (mOn)
				bitmap = mOnBitmap;
			else
				bitmap = mOffBitmap;
		}
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		
		// Drawn at natural size with its top-left corner at mX, mY.
		c.drawBitmap(bitmap, mX, mY, paint);
		super.doDraw(c, bAll);
	}
}
