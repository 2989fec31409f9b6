/*
 * Draws a bordered bar whose inner fill covers the progress fraction of its width.
 * fillProgressInTime resets progress to 0 and registers an inner transformer with the engine. The
 * transformer raises progress at a fixed rate each frame until it reaches 1. A new fill or
 * resetProgress stops a running transformer first, and setProgress sets a value directly.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class GTProgressBar extends GTView
{
	private static final String TAG = "GTProgressBar";
	private static final boolean D = false;
	public float progress;
	
	private GTProgressTransformer transformer;

	private int mFillColor;
	private int mBorderColor;
	
	/**
	 * The speed is a fraction per millisecond: a time of 2000 gives 0.0005, so a 16 ms frame adds
	 * 0.008.
	 */
	private class GTProgressTransformer extends GTViewTransformer
	{
		private boolean bMoving = false;

		private float mSpeed = 0;
		private GTProgressBar mBar;

		/**
		 * While true, shouldRemove keeps reporting false even after the fill has stopped.
		 */
		public boolean bReuse = false; 

		public GTProgressTransformer(GTView inTargetView, float inMilliseconds)
		{
			super(inTargetView);
			
			mBar = (GTProgressBar) mTargetView;
			mSpeed = 1f / inMilliseconds;
			bMoving = true;
		}

		@Override
		public boolean doTransform(float pSecondsElapsed) 
		{
			// Truncates to whole milliseconds, e.g. a 16.7 ms frame counts as 16.
			int deltaInMilliseconds = (int) (1000f * pSecondsElapsed);

			boolean bMoved = false;
			if(bMoving)
			{
				boolean bDone = false;
				float current = mBar.progress;
				if(mSpeed != 0f)
				{
					float nextProgress = current + (mSpeed * deltaInMilliseconds);

					// The step that would reach or pass 1 snaps progress to exactly 1 and ends the
					// fill.
					if(current <= 1f && nextProgress >= 1f)
					{
						// stop
						mSpeed = 0;
						mBar.setProgress( 1f );
						bMoved = true;
						bDone = true;
					}
				}
				else
				{
					bDone = true;
				}
				
				if(bDone)
				{
					bMoving = false;
					mBar.setProgress( 1f );
				}
				else 
				{ 
					if(mSpeed != 0f)
					{
						float nextProgress = current + (mSpeed * deltaInMilliseconds);
						mBar.setProgress( nextProgress );
						bMoved = true;
					}
				}
			}            
			return bMoved;
		}

		@Override
		public void stopTransform()
		{
			bMoving = false;
		}

		@Override
		public boolean shouldRemove() {
			return !bReuse && !bMoving;
		}		
	}

	public GTProgressBar(Context context, JSONObject desc) throws JSONException 
	{
        super(context, desc);
        mName = desc.getString("name");
        mFillColor = getColorForString(desc.getString("fillcolor"));
        mBorderColor = getColorForString(desc.getString("bordercolor"));
        progress = 0;
        transformer = null;
	}

	public void setProgress(float inProgress)
	{
		if( inProgress != progress )
		{
			progress = inProgress;
			setDirty();
		}
	}
	
	public void resetProgress()
	{
		if(transformer != null)
		{
			transformer.stopTransform();
			transformer = null;
		}
		progress = 0;
		setDirty();
	}
	
	public void fillProgressInTime(float inTime)
	{
		// Set without setDirty. The transformer's setProgress calls mark the view dirty once the
		// value changes.
		progress = 0;
		if(transformer != null)
		{
			transformer.stopTransform();
		}
		transformer = new GTProgressTransformer(this, inTime);
		getEngine().registerTransformer(transformer);
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll)
	{
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(mBorderColor);

		Rect rect = new Rect(mX, mY, mX + mWidth, mY + mHeight);
		c.drawRect(rect, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mFillColor);
		
		// E.g. a 100 px wide bar has a 92 px inner width after the 4 px inset on each side, so
		// progress 0.5 fills 46 px.
		rect.inset(4, 4);
		int width = rect.right - rect.left;
		width = (int) (width * progress);
		rect.right = rect.left + width;
		// An empty fill is skipped, leaving only the border.
		if( width != 0 )
		{
			c.drawRect(rect, paint);
		}
		mDirty = false;
	}

}
