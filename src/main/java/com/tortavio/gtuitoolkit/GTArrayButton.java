/*
 * Draws a button whose image is picked by index from a list of frames in a JSON description, with
 * a pressed image paired with each frame. The constructor builds both arrays. Touch handling sets
 * the shared bPressed flag and forwards press and release events to an optional listener. doDraw
 * then draws the pressed or normal image at mShownIndex.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTArrayButton extends GTBaseButton
{
	//-----------
	//	debug
	private static final boolean D = false;		
	private static final String TAG = "GTArrayButton";
	//-----------

	private Bitmap[] normals;
	private Bitmap[] presseds;
	public int mShownIndex;
	
	public GTArrayButton(Context context, JSONObject description) throws JSONException
	{
		super(context, GTAssetManager.getInt(description, "x"), GTAssetManager.getInt(description, "y"), 0, 0);
		mName = description.getString("name");
		
		mShownIndex = 0;
		
        // Each entry gives one normal image, plus a pressed image made from it at the same index;
        // the button's size comes from entry 0, so the array needs at least one entry.
        JSONArray bitmaps = description.getJSONArray("bitmaps");
        if (bitmaps != null)
    	{
        	normals = new Bitmap[bitmaps.length()];
        	presseds = new Bitmap[bitmaps.length()];
        	  
            for (int i = 0; i < bitmaps.length(); i++)
        	{
        		JSONObject bitmap = bitmaps.getJSONObject(i); 
            	  
        		normals[i] = buildBitmap(bitmap);
        		presseds[i] = createPressedBitmap(normals[i]);
        	}
            
            mWidth = normals[0].getWidth();
            mHeight = normals[0].getHeight();
    	}
	}
	
	/**
	 * Only a real change marks the view dirty; the index must stay below the number of bitmap
	 * entries, since doDraw indexes both arrays with it.
	 */
	public void setShownIndex(int inIndex)
	{
		if (inIndex != mShownIndex)
		{
			mShownIndex = inIndex;
			setDirty();
		}
	}
	
	private ButtonListener listener = null;
	
	public interface ButtonListener
	{
		public void OnPress();
		public void OnRelease();
		public void OnReleaseOutside();
	}

	@Override
	protected boolean supportsIrregular() { return false; }
	
	@Override
	protected Bitmap getBitmap() { return null; }
	
	@Override
	public void cancelPress()
	{
		bPressed = false;
		setDirty();
	}
	
	@Override
	public boolean onTouch(GTTouchEvent event)
	{
		// Every event is claimed and recorded as handled by this button, and actions other than
		// down and up change nothing. A release reports OnRelease or OnReleaseOutside only after a
		// down, decided by whether the point lies inside this button.
		boolean bDirty = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			bPressed = true;
			bDirty = true;
			onPress();
		}
		else if( event.getAction() == MotionEvent.ACTION_UP )
		{
			if( bPressed )
			{
				// if it's in our rect...
				if( contains(event.getX(), event.getY()) )
				{
					onRelease();
				}
				else
				{
					onReleaseOutside();
				}
			}
			bPressed = false;
			bDirty = true;
		}
		
		if( bDirty )
			setDirty();
			
		event.setHandler(this);
		return true;
	}

	@Override
	public void doDraw(Canvas c, boolean bAll)
	{
		Bitmap bitmap = bPressed ? presseds[mShownIndex] : normals[mShownIndex];
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		c.drawBitmap(bitmap, mX, mY, paint);

		super.doDraw(c,bAll);
	}
	
	protected void onPress()
	{
		if( listener != null )
			listener.OnPress();
	}
	
	protected void onRelease()
	{
		if( listener != null )
			listener.OnRelease();
	}

	protected void onReleaseOutside()
	{
		if( listener != null )
			listener.OnReleaseOutside();
	}

	public void setListener(ButtonListener inListener)
	{
		listener = inListener;
	}
}
