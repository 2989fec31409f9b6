/*
 * Draws a bitmap at the view's position. The bitmap comes from a JSON description (a file, a solid
 * color or a gradient, optionally scaled), from an image name or from a ready bitmap. Unmasked
 * drawing applies alpha and an optional clip rectangle anchored at the top-left corner. When a
 * mask view is attached, the image is instead composited through the mask in a private buffer
 * sized to this view. A mask is itself a GTImageView, marked with bIsMask and parented to the view
 * it masks.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class GTImageView extends GTView
{
	private static final String TAG = "GTImageView";
    private static final boolean D = false;

    private Bitmap image;
	private int mAlpha;
    private int mClipWidth;
    private int mClipHeight;
	private GTImageView mMask;
	private boolean bIsMask;
	private Bitmap mutable;
    
    public GTImageView(Context context, JSONObject desc) throws JSONException {
        super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
        mName = desc.getString("name");
        if (desc.has("filename"))
        {
        	String filename = desc.getString("filename");
        	image = loadBitmap(filename, true);
        }
        else if (desc.has("color"))
        {
        	image = createSolidBitmap(desc);
        }
        else if (desc.has("gradient"))
        {
        	image = createGradientBitmap(desc);
        }
        
        // The JSON constructor passes a zero size to the superclass, so mWidth and mHeight are set
        // only by this scaling step.
        if( desc.has("width") && desc.has("height"))
        {
        	int width = GTAssetManager.getInt(desc, "width");
        	int height = GTAssetManager.getInt(desc, "height");
        	image = scaleBitmap(image, width, height);
        	
        	mWidth = image.getWidth();
        	mHeight = image.getHeight();
        }
        
    	mAlpha = 255;
    	
    	// optional mask
    	try 
    	{
    		// A missing "mask" or "type" key throws JSONException, which is ignored. Only the
    		// "GTImageView" type builds a mask, read from the same description format.
    		JSONObject maskDescription = desc.getJSONObject("mask");
    		String maskType = maskDescription.getString("type");
    		if( maskType.equals("GTImageView") )
    		{
    			GTImageView maskView = new GTImageView(context, maskDescription);
    			setMask(maskView);
    		}
    	}
    	catch( JSONException e)
    	{
    	}
    	
    	// optional alpha
    	try 
    	{
    		// Without an "alpha" key the value stays at 255, fully opaque.
    		mAlpha = desc.getInt("alpha");
    	}
    	catch( JSONException e)
    	{
    	}
    }

    public GTImageView(Context context, int inX, int inY, String imageName)
    {
        super(context, inX, inY, 0, 0);
        mName = imageName;
        image = loadBitmap(imageName, true);        
    	mAlpha = 255;
    }

    public GTImageView(Context context, int inX, int inY, Bitmap inBitmap)
    {
        super(context, inX, inY, inBitmap.getWidth(), inBitmap.getHeight());
        mWidth = inBitmap.getWidth();
        mHeight = inBitmap.getHeight();
        image = inBitmap;
    	mAlpha = 255;
    }

    public void setAlpha(int inAlpha)
    {
    	if( inAlpha != mAlpha )
    	{
    		mAlpha = inAlpha;
    		setDirty();
    	}
    }

    public int getAlpha()
    {
    	return mAlpha;
    }
    
    /**
     * E.g. 0.5 stores (int)127.5 = 127. The check compares against the stored value converted back
     * to a float.
     */
    public void setAlphaWithFloat(float inAlpha)
    {
    	float currentAlpha = (mAlpha / 255.f);
    	if( inAlpha != currentAlpha )
    	{
    		mAlpha = (int)(255.f * inAlpha);
    		setDirty();
    	}
    }

    public GTImageView getMask()
    {
    	return mMask;
    }
    
    public void setMask(GTImageView inMask)
    {
    	// The buffer is created once, at the view's current size. The view therefore needs a
    	// nonzero width and height before its first mask is set, since Bitmap.createBitmap rejects
    	// zero sizes.
    	if( mutable == null )
    	{
    		mutable = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    		getAssetManager().trackBitmap(mutable);
    	}
    	if( inMask != mMask )
    	{
    		mMask= inMask;
    		inMask.bIsMask = true;
    		inMask.m_Parent = this;
    		inMask.mDirty = true;
    	}
    }
    
    public float getAlphaAsFloat()
    {
		return (mAlpha / 255.f);
    }

    /**
     * A zero on either axis makes that axis use the full image size; both zero turns clipping off.
     */
    public void setClipping(int w, int h)
    {
    	if( mClipWidth != w || mClipHeight != h )
    	{
    		mClipWidth = w;
    		mClipHeight = h;
    		setDirty();
    	}
    }
    
    public void resetClipping()
    {
    	mClipWidth = 0;
    	mClipHeight = 0;
		setDirty();
    }
    
    @Override
    public void doDraw(Canvas c, boolean bAll)
    {
    	// Hidden views return before clearDirty, so their dirty flag stays set.
    	if( mHidden ) return;
 
    	if( mMask == null )
    	{
	        Paint paint = new Paint();
	        paint.setFilterBitmap(false);
	        paint.setAlpha(mAlpha);
	        boolean bClipped = false;
	        
	        if( mClipWidth != 0 || mClipHeight != 0 )
	        {
	        	bClipped = true;
	        	int clipWidth = (mClipWidth == 0) ? mWidth : mClipWidth;
	        	int clipHeight = (mClipHeight == 0) ? mHeight : mClipHeight;
	        	// E.g. a view at (10, 20) with a 50 by 0 clip on a 100 by 80 image shows x from 10
	        	// to 60 and y from 20 to 100.
	        	Rect clip = new Rect(mX, mY, mX + clipWidth, mY + clipHeight);
	        	c.save();
	        	c.clipRect(clip);
	        }

	        c.drawBitmap(image, mX, mY, paint);

	        if (bClipped) 
	        	c.restore();
    	}
    	else
    	{
    		Canvas local = new Canvas(mutable);
    		Paint paint = new Paint();
    		// Alpha and clipping only apply in the unmasked branch. Here the buffer is cleared, the
    		// mask is drawn into it, and SRC_IN keeps image pixels only where the mask has coverage.
    		mutable.eraseColor(Color.TRANSPARENT);
    		// The mask draws at its own coordinates, which here are read relative to the buffer,
    		// not to the outer canvas.
    		mMask.doDraw(local, true);
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		local.drawBitmap(image, 0f, 0f, paint);
    	    c.drawBitmap(mutable, mX, mY, null);
    	}

    	clearDirty();
    }
}
