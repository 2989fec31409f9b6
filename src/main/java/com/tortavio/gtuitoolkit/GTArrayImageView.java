/*
 * Shows one image at a time out of an array of frames, loaded from a JSON description or passed in
 * directly, and offers the array as a frame animation: getFrameCount reports the array length and
 * setFrame switches the shown image, redrawing only when the index changes.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTArrayImageView extends GTView implements GTView.GTFrameAnimated
{	
	//-----------
	//	debug
	private static final boolean D = false;		
	private static final String TAG = "GTArrayImageView";
	//-----------

	public int mFrames;
	public int mShownIndex;
	private Bitmap[] images;

	public GTArrayImageView(Context context, JSONObject description) throws JSONException
	{
		super(context, GTAssetManager.getInt(description, "x"), GTAssetManager.getInt(description, "y"), 0, 0);
		mName = description.getString("name");
		
        // Each entry names a file and may give a rotation in degrees, applied after loading; the
        // view's size comes from entry 0 after any rotation, so at least one entry is needed.
        JSONArray bitmaps = description.getJSONArray("bitmaps");
        if (bitmaps != null)
    	{
        	images = new Bitmap[bitmaps.length()];
        	  
        	String bFile;
        	
            for (int i = 0; i < bitmaps.length(); i++)
        	{
        		JSONObject bitmap = bitmaps.getJSONObject(i); 
            	  
        		bFile = bitmap.getString("filename");
        		
        		Bitmap bmp = loadBitmap(bFile,false);
        		
        		if( bitmap.has("rotate") )
        		{
        			int degs = bitmap.getInt("rotate");
        			
        			bmp = rotateBitmap( bmp, degs, bmp.getWidth(), bmp.getHeight() );
        		}
        		
        		images[i] = bmp;
        	}
            
            mFrames = images.length;
            mWidth = images[0].getWidth();
            mHeight = images[0].getHeight();
    	}
        
		mShownIndex = 0;
	}
	
	/**
	 * The given array becomes the frames as is; it must have at least one element, since its first
	 * image sets the size.
	 */
	public GTArrayImageView(Context context, int inX, int inY, Bitmap[] inImages) 
	{
		super(context, inX, inY, 0, 0);
		mName = "GTArrayImageView";
		images = inImages;
		mFrames = inImages.length;
		
		mWidth = inImages[0].getWidth();
    	mHeight = inImages[0].getHeight();
    	
		mShownIndex = 0;
	}

	public void setShownIndex(int inIndex)
	{
		if (inIndex != mShownIndex)
		{
			mShownIndex = inIndex;
			setDirty();
		}
	}

	@Override
	public int getFrameCount() {
		return mFrames;
	}

	@Override
	public void setFrame(int inFrame)
	{
		setShownIndex(inFrame);
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll)
	{
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// mShownIndex must stay within 0 to mFrames - 1; setFrame passes its value straight
		// through, so callers keep it in that range.
		c.drawBitmap(images[mShownIndex], mX, mY, paint);
	
		super.doDraw(c,bAll);
	}
}
