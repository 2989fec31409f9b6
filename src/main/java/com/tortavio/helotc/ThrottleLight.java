/*
 * Draws a vertical light bar whose filled height is the value times the view height. The bar is
 * built from a top cap, a clipped middle strip and a bottom cap, and uses an orange image set in
 * place of the blue one while autolanding. setValue and setAutolanding only store state and mark
 * the view dirty; doDraw reads that state, renders and clears the dirty flag.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tortavio.gtuitoolkit.GTView;

public class ThrottleLight extends GTView {

	private static final String TAG = "ThrottleLight";
	private static final boolean D = false;
	
	// layout members
	private Bitmap mBlueTopImage;
	private Bitmap mBlueMiddleImage;
	private Bitmap mBlueBottomImage;
	private Bitmap mOrangeTopImage;
	private Bitmap mOrangeMiddleImage;
	private Bitmap mOrangeBottomImage;
	private Bitmap mTopImage;
	private Bitmap mMiddleImage;
	private Bitmap mBottomImage;
	
	private int mMinHeight;	
	
	private float mValue;
	private boolean bAutolanding;
	
	public ThrottleLight(Context context, int inX, int inY, int inWidth, int inHeight) {
		// The view starts with zero size; mWidth and mHeight are set below once the images are
		// loaded.
		super(context, inX, inY, 0, 0);
		mName = "ThrottleLight";
		bAutolanding = false;
		
		// Load the images
		mBlueTopImage = loadBitmap("top.png", false);
		mBlueMiddleImage = loadBitmap("middle.png", false);
		mBlueBottomImage = loadBitmap("bottom.png", false);
		mOrangeTopImage = loadBitmap("top_orange.png", false);
		mOrangeMiddleImage = loadBitmap("middle_orange.png", false);
		mOrangeBottomImage = loadBitmap("bottom_orange.png", false);
		mHeight = inHeight;
		mWidth = mBlueMiddleImage.getWidth();
		// Combined height of the two caps; a bar shorter than this is not drawn at all.
		mMinHeight = mBlueTopImage.getHeight()+mBlueBottomImage.getHeight();
		// The middle images are scaled to the full view height, so any clipped band of them can be
		// shown.
		mBlueMiddleImage = scaleBitmap(mBlueMiddleImage, -1, mHeight);
		mOrangeMiddleImage = scaleBitmap(mOrangeMiddleImage, -1, mHeight);
		mTopImage = mBlueTopImage;
		mMiddleImage = mBlueMiddleImage;
		mBottomImage = mBlueBottomImage;
		mValue = 0f;
	}

	// set the light value
	public void setValue(float inValue) {
		if (mValue != inValue) {
			mValue = inValue;
			setDirty();
		}
	}

	// set autolanding
	public void setAutolanding(boolean b) {
		bAutolanding = b;
		if (bAutolanding) {
			mTopImage = mOrangeTopImage;
			mMiddleImage = mOrangeMiddleImage;
			mBottomImage = mOrangeBottomImage;
		} else {
			mTopImage = mBlueTopImage;
			mMiddleImage = mBlueMiddleImage;
			mBottomImage = mBlueBottomImage;
		}
		setDirty();
	}
	
	// draw the control
	public void doDraw(Canvas c, boolean bAll) {
		if (mValue > 0) {
			// Example: mHeight 200 and value 0.5 give 100; with caps totalling 30, the middle is
			// 70 and the top cap starts at mY+100.
			int totalheight = (int)(mHeight * mValue);
			if (totalheight >= mMinHeight) {
				int middleheight = totalheight - mMinHeight;
				Paint paint = new Paint();
				// top
				c.drawBitmap(mTopImage, mX, mY+mHeight-mMinHeight-middleheight, paint);
				// bottom
				c.drawBitmap(mBottomImage, mX, mY + mHeight - mBottomImage.getHeight(), paint);
				// middle
				if (middleheight != 0)
				{
					// The clip limits the stretched middle image to the band between the caps;
					// save and restore keep the clip off later drawing.
					int top = mY + mHeight - mBottomImage.getHeight()- middleheight;
					Rect clip = new Rect(mX, top, mX + mWidth, top+middleheight);
					c.save();
					c.clipRect(clip);
					c.drawBitmap(mMiddleImage, mX, mY+mTopImage.getHeight(), paint);
					c.restore();
				}
			}
		}
		clearDirty();
	}
}
