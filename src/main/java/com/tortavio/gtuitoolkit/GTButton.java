/*
 * A push button that swaps between a normal and a pressed bitmap. Each constructor fills the two
 * bitmaps, and mostly the size, from one source: a JSON description, named image files, given
 * bitmaps, or a single image split in half as a two-state strip. When no pressed image is
 * supplied, createPressedBitmap derives one from the normal image. A touch down sets the pressed
 * flag. On touch up, onRelease, which notifies the optional listener, runs only if the finger
 * lifts inside the button, and onReleaseOutside runs otherwise; either way the button marks itself
 * dirty so the next draw picks the right bitmap.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GTButton extends GTBaseButton {

	private static final String TAG = "GTButton";
	private static final boolean D = false;
	
	/**
	 * Tile directions for the strip constructors: vertical puts normal on the top half and pressed
	 * on the bottom, horizontal uses the left and right halves.
	 */
	public static int TILED_VERTICAL = 0;
	public static int TILED_HORIZONTAL = 1;
	
	private Bitmap normal;
	private Bitmap pressed;
	private ButtonListener listener = null;
	
	public interface ButtonListener
	{
		void OnRelease();
	}
	
	public GTButton(Context c, JSONObject desc) throws JSONException
	{	
		// Size starts at 0x0; each branch below sets mWidth and mHeight from the normal bitmap
		// once it is known.
		super(c, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
		
		mName = desc.getString("name");
		
		if (desc.has("irregular")) {
			boolean bIrregular = desc.getBoolean("irregular");
			if (bIrregular)
				setIrregular();
		}
		
		// A type of GTButton-Tiled means one image holds both states; an orientation of
		// "horizontal" picks side-by-side halves, and any other value stays vertical.
		if (desc.getString("type").equals("GTButton-Tiled")) {
			String bitmap = desc.getString("bitmap");
			int orient = TILED_VERTICAL;
			String orientation = desc.getString("orientation");
			if (orientation != null) {
				if (orientation.equals("horizontal"))
					orient = TILED_HORIZONTAL;
			}
			tiledHelper(bitmap, orient);
		} else {						
			normal = buildBitmap(desc.getJSONObject("normal"));
			
			// Without a pressed entry, the pressed look is derived from the normal bitmap.
			if (desc.has("pressed"))
				pressed = buildBitmap(desc.getJSONObject("pressed"));
			else
				pressed = createPressedBitmap(normal);
	
			mHeight = normal.getHeight();
			mWidth = normal.getWidth();
		}
		
		mHandlesTouchEvents = true;
	}
	
	/**
	 * Loads one image and cuts it into two equal halves; an odd dimension rounds down, e.g. a
	 * 100x61 vertical strip gives two 100x30 bitmaps and its last row is never used.
	 */
	private void tiledHelper(String imageName, int inTileDirection) {
		Bitmap inBitmap = loadBitmap(imageName, false);
		
		if (inTileDirection == TILED_VERTICAL) {
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight() / 2);
			pressed = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() / 2, inBitmap.getWidth(), inBitmap.getHeight() / 2);
		} else {
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
			pressed = Bitmap.createBitmap(inBitmap, inBitmap.getWidth() / 2, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
		}
		
		mHeight = normal.getHeight();
		mWidth = normal.getWidth();
	}
	
	/**
	 * The button's name is taken from the normal image's file name.
	 */
	public GTButton(Context c, int inX, int inY, String normalName, String pressedName) {
		super(c, inX, inY, 0, 0);
		mName = normalName;
		normal = loadBitmap(normalName, true);
		pressed = loadBitmap(pressedName, true);
		
		mHandlesTouchEvents = true;
	}
	
	public GTButton(Context c, int inX, int inY, String normalName) {
		super(c, inX, inY, 0, 0);
		
		mName = normalName;
		
		normal = loadBitmap(normalName, true);
		
		pressed = createPressedBitmap(normal);

		mHandlesTouchEvents = true;
	}
	
	/**
	 * The pressed image is derived from the given bitmap, and the size is taken from it.
	 */
	public GTButton(Context c, int inX, int inY, Bitmap inNormal) {
		super(c, inX, inY, 0, 0);
		normal = inNormal;
		
		pressed = createPressedBitmap(normal);

		mHeight = inNormal.getHeight();
		mWidth = inNormal.getWidth();
		
		mHandlesTouchEvents = true;
	}
	
	public GTButton(Context c, int inX, int inY, Bitmap inNormal, Bitmap inPressed) {
		super(c, inX, inY, 0, 0);
		normal = inNormal;
		pressed = inPressed;
		
		mHeight = inNormal.getHeight();
		mWidth = inNormal.getWidth();
		
		mHandlesTouchEvents = true;
	}
	
	public GTButton(Context c, int inX, int inY, String imageName, int inTileDirection) {
		super(c, inX, inY, 0, 0);
		
		tiledHelper(imageName, inTileDirection);
		
		mHandlesTouchEvents = true;
		mName = imageName;
	}
	
	/**
	 * Same halving as tiledHelper, but on a bitmap that is already loaded; no name is set.
	 */
	public GTButton(Context c, int inX, int inY, Bitmap inBitmap, int inTileDirection) {
		super(c, inX, inY, 0, 0);		
		
		if (inTileDirection == TILED_VERTICAL) {
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight() / 2);
			pressed = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() / 2, inBitmap.getWidth(), inBitmap.getHeight() / 2);
		} else {
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
			pressed = Bitmap.createBitmap(inBitmap, inBitmap.getWidth() / 2, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
		}
		
		mHeight = normal.getHeight();
		mWidth = normal.getWidth();
		
		mHandlesTouchEvents = true;

		
	}

	@Override
	protected boolean supportsIrregular() {
		return true;
	}

	@Override
	protected Bitmap getBitmap() {
		// Returns the bitmap for the current pressed state, the same choice doDraw makes.
		return bPressed ? pressed : normal;
	}

	@Override
	public boolean onTouch(GTTouchEvent e) {
		boolean bDirty = false;
		
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			bPressed = true;
			bDirty = true;
			onPress();
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			
			// A release counts only after a press seen by this button; lifting inside the bounds
			// fires onRelease, lifting outside fires onReleaseOutside.
			if (bPressed)
			{
				if (contains(e.getX(), e.getY()))
					onRelease();
				else
					onReleaseOutside();
			}
			bPressed = false;
			bDirty = true;
		} 
	
		if (bDirty) {
			setDirty();
		}
		e.setHandler(this);
		return true;
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll) {
		Bitmap bitmap = bPressed ? pressed : normal;
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
	
		// Source and destination rectangles have the same size, so the bitmap is copied one to one
		// with its top-left at mX, mY.
		Rect dst = new Rect(mX, mY, mX + mWidth, mY + mHeight);
		Rect src = new Rect(0, 0, mWidth, mHeight);
		c.drawBitmap(bitmap, src, dst, paint);
		
		// Base drawing runs after the bitmap, so anything it draws lands on top.
		super.doDraw(c, bAll);
	}
	
	// To override 
	protected void onPress() { }
	
	/**
	 * Called on a release inside the button; a subclass that overrides it must call super to keep
	 * the listener notified.
	 */
	protected void onRelease() { 
		if (listener != null)
			listener.OnRelease();
	}
	
	
	protected void onReleaseOutside() { }

	/**
	 * Only one listener is kept; a new call replaces the old one, and null turns notification off.
	 */
	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}
}
