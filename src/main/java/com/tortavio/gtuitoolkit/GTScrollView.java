/*
 * Shows a vertically scrolling window onto one content view split into equal pages. The content is
 * drawn into an off-screen bitmap of its full size, and the slice starting at yOffset is copied
 * into this view's rectangle. Touches are shifted into content coordinates. A drag past a
 * threshold scrolls the offset, and a release with paging enabled animates one page from where the
 * press began. A press held still for 400 ms, or released without a drag, is passed to the content
 * view, whose handler then receives the release. setContentView must be called before drawing,
 * offsets or touches.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GTScrollView extends GTView
{
	private static final String TAG = "GTScrollView";
	private static final boolean D = false;

	/**
	 * MOVED_UP means the finger moved up and the offset grew; MOVED_DOWN means the reverse.
	 */
	private static final int MOVED_NOT = 0;
	private static final int MOVED_DOWN = 1;
	private static final int MOVED_UP = -1;
	
	private int mNumPages;
	private	int	currentPage;
	public	int yOffset;
	private	int mMoved;
	private int mPageHeight;
	private float previousY;
	private float mPageFlipSpeed;
	private float startY;
	
	private ITouchArea mDownHandler;
	private StillPressedChecker mChecker;
	private ScheduledFuture<?> scheduledChecker;
	/**
	 * One worker thread is shared by all scroll views. Long-press timers run on it; each check then
	 * moves to the UI thread.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private long mLastEventTime;
	private final float kMoveThreshold = 10f;
	private	GTView	mContentView = null;
	private Bitmap offScreenBitmap;
	private Canvas offScreenCanvas;
	private		int		startPage;
	private		boolean	bPagingEnabled;

    public GTScrollView(Context context, int inX, int inY, int inWidth, int inHeight, int inPages){
        super(context, inX, inY, inWidth, inHeight);
        mName = "GTScrollView";
        mNumPages = inPages;
        currentPage = 0;
        yOffset = 0;
        mMoved = MOVED_NOT;
        setHandlesTouchEvents();
    }

    public GTScrollView(Context context, JSONObject desc) throws JSONException 
	{
    	this(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"),
    			GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"),
    			desc.getInt("pages"));
        mName = desc.getString("name");
        // Seconds for scrolling one full page height; animated page turns scale it by the distance
        // travelled.
        mPageFlipSpeed = (float)desc.getDouble("speed");
	}
    
    public void setContentView(GTView inView )
    {
    	mContentView = inView;
    	mContentView.m_Parent = this;
    	offScreenBitmap = Bitmap.createBitmap(inView.mWidth, inView.mHeight, Bitmap.Config.ARGB_8888);
    	getAssetManager().trackBitmap(offScreenBitmap);
    	offScreenCanvas = new Canvas(offScreenBitmap);
    	// Uses integer division; e.g. a 1200 px content in 3 pages gives 400 px pages.
    	mPageHeight = inView.mHeight / mNumPages;
    	
    	setDirty();
    }
    
    public void setPagingEnabled(boolean bEnabled)
    {
    	bPagingEnabled = bEnabled;
    }
    
    public void setCurrentPage(int inPage, boolean bAnimated)
    {
    	int newYOffset = mPageHeight * inPage;
    	// Acts only with paging enabled, and only for an in-range page whose offset differs from
    	// the current one.
    	if( bPagingEnabled && yOffset != newYOffset && inPage >= 0 && inPage < mNumPages )
    	{
			if(bAnimated)
    		{
    			int amountToScroll = Math.abs(newYOffset - yOffset);
    			float pct = (float)amountToScroll / (float)mPageHeight;
    			// E.g. a speed of 0.5 and a scroll of 1.5 pages give 0.75 seconds.
    			float seconds = mPageFlipSpeed * pct;
    			
    			ScrollViewOffsetTransformer t = new ScrollViewOffsetTransformer(this, newYOffset, seconds);
    			getEngine().registerTransformer(t);
    		}
			else
			{
				// The hook runs before currentPage is updated, so it can still read the old page
				// there.
				OnPageChanged(inPage);
				currentPage = inPage;
				yOffset = mPageHeight * currentPage;
				setDirty();
			}
    	}        	
    }

	public void setOffset(int offset)
	{	
		// ignore offsets outside the scrollable range
		if( yOffset != offset && offset >= 0 && offset <= (mContentView.mHeight - mPageHeight))
		{
			yOffset = offset;
			
			// The page follows the top edge of the window; e.g. with 400 px pages, offset 850 is
			// page 2. The upper limit keeps one full page visible, so 1200 px of content allows
			// offsets 0 to 800.
			int page = yOffset / mPageHeight;
			if( page != currentPage )
			{
				currentPage = page;
				OnPageChanged(page);
			}
			
			setDirty();
		}
	}
    
    protected void OnPageChanged(int newpage)
    {
    }

	@Override
    public void doDraw(Canvas c, boolean bAll)
    {
  		offScreenBitmap.eraseColor(Color.TRANSPARENT);   // Make it transparent
		mContentView.doDraw(offScreenCanvas, true);
		
    	// The source slice is this view's height tall and starts at yOffset in the content bitmap.
    	Rect src = new Rect(0, yOffset, offScreenBitmap.getWidth(), yOffset + mHeight);
		Rect dst = getRect();
		c.drawBitmap(offScreenBitmap, src, dst, null);

		mDirty = false;
    }
    
    @Override
    public boolean onTouch(GTTouchEvent touchEvent) 
    {
		// The local y is relative to this view and is taken before the event itself is shifted, in
		// place, into content coordinates.
		float pTouchAreaLocalY = touchEvent.getY() - mY;
		touchEvent.mY += yOffset;
		touchEvent.mY -= mY;
    	touchEvent.mX -= mX;
    	
    	if( touchEvent.getAction() == MotionEvent.ACTION_DOWN )
    	{
			mLastEventTime = System.currentTimeMillis();
    		mMoved = MOVED_NOT;
    		startY = pTouchAreaLocalY;
    		startPage = currentPage;
    		{
    			mChecker = new StillPressedChecker(touchEvent);
    			// The checker copies the event after it has been shifted into content coordinates.
    			scheduledChecker = worker.schedule(mChecker, 400, TimeUnit.MILLISECONDS);
    		}
    	}
    	else if( touchEvent.getAction() == MotionEvent.ACTION_MOVE )
    	{
			// Compares with the press point, so once a drag passes 10 px every later move scrolls
			// by the change since the previous event.
			if(Math.abs(pTouchAreaLocalY - startY) >= kMoveThreshold)
			{
				if(scheduledChecker != null)
					scheduledChecker.cancel(false);
				scheduledChecker = null;
				
				int movedThisTime = (int) (pTouchAreaLocalY - previousY);
				movedThisTime = -movedThisTime;
				int newOffset = yOffset + movedThisTime;
				setOffset(newOffset);
			
				mMoved = (movedThisTime > 0) ? MOVED_UP : MOVED_DOWN;
			}
    	}
    	else if( touchEvent.getAction() == MotionEvent.ACTION_UP )
    	{
    		if( scheduledChecker != null )
    		{
    			scheduledChecker.cancel(false);
    			// A release without a drag runs the press check now instead of waiting for the
    			// timer.
    			if(mMoved == MOVED_NOT)
    				mChecker.run();

    			scheduledChecker = null;
    			mChecker = null;
    		}
    		// The paging direction comes from the last drag step alone; e.g. a press on page 2
    		// whose final step moves upward asks for page 3.
    		if(mMoved != MOVED_NOT)
    		{
				if(bPagingEnabled)
				{
					// startPage is the page where the finger went down, so a release turns at most
					// one page from there. setCurrentPage ignores pages out of range.
					setCurrentPage(mMoved == MOVED_UP ? (startPage + 1) : (startPage - 1), true);
				}
    		}
    		else
    		{
    			if( mDownHandler != null )
    			{
    				// The handler recorded when the press was delivered receives the release, in
    				// content coordinates.
    				mDownHandler.onTouch(touchEvent);
    			}
    		}
    		mMoved = MOVED_NOT;
    	}

    	// Stored after every event, so each move measures from the previous one.
    	previousY = pTouchAreaLocalY;
		touchEvent.setHandler(this);
    	return true;
    }

    @Override
    public GTView findViewByName(String inName)
    {
    	// Searches this view first, then the content view's tree.
    	if( mName.equals(inName))
    		return this;
    	else
    		return mContentView != null ? mContentView.findViewByName(inName) : null;
    }

	@Override
	public void cleanup()
	{
		offScreenCanvas = null;
	}

	public class StillPressedChecker implements Runnable
    {
    	GTTouchEvent	mTouchEvent;
    	
		public StillPressedChecker(GTTouchEvent	touchEvent)
		{
			super();
			// The copy keeps the press coordinates as they were at press time, already in content
			// space.
			this.mTouchEvent = new GTTouchEvent(touchEvent); // copy! 
		}

		@Override
		public void run()
		{
			// The timer fires on the worker thread, but the check runs on the UI thread, where the
			// touches are handled. There a release, a drag or a new press may have come first.
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				getBaseActivity().runOnUiThread(this);
				return;
			}
			// A newer press replaces mChecker, and a drag or a release clears scheduledChecker;
			// either way this check is stale and does nothing.
			if (mChecker != this || scheduledChecker == null)
				return;
			// Clearing it marks the press as delivered, so the release branch in onTouch will not
			// run the check again.
			scheduledChecker = null;
			mContentView.onTouch(mTouchEvent);
			// The handler that the content set on the event while handling the press receives the
			// later release.
			mDownHandler = mTouchEvent.getHandler();
		}
    }

	private class ScrollViewOffsetTransformer extends GTViewTransformer
	{
		private int mTargetOffset = 0;
		private boolean bMoving = false;
		private float mSpeed = 0;

		private float mVelocityY = 0;
		private GTScrollView mScrollView;

		public ScrollViewOffsetTransformer(GTView pTargetView, int inTargetOffset, float inSeconds)
		{
			super(pTargetView);
			mTargetOffset = inTargetOffset;
			mScrollView = (GTScrollView) mTargetView;
			
			// The speed is in pixels per second, signed toward the target; e.g. 400 px over 0.5 s
			// gives 800.
			int length = mTargetOffset - mScrollView.yOffset;
			float speed = length / inSeconds;
			
			mSpeed = speed;
			mVelocityY = mSpeed;
			bMoving = true;
		}

		@Override
		public boolean doTransform(float pSecondsElapsed) 
		{
			boolean bMoved = false;
			if(bMoving)
			{
				boolean bYOnTarget = false;
				int current = mScrollView.yOffset;
				if(mVelocityY != 0)
				{
					float nextY = current + (mVelocityY * pSecondsElapsed);

					// A step that would reach or pass the target, in either direction, snaps to
					// the target and ends the animation.
					if((current >= mTargetOffset && nextY <= mTargetOffset) || ( current <= mTargetOffset && nextY >= mTargetOffset ))
					{
						// stop
						mVelocityY = 0;
						mScrollView.setOffset(mTargetOffset);
						bMoved = true;
						bYOnTarget = true;
					}
				}
				else
				{
					bYOnTarget = true;
				}
				
				if(bYOnTarget)
				{
					bMoving = false;
					mScrollView.setOffset(mTargetOffset);
				}
				else 
				{ 
					if(mVelocityY != 0)
					{
						// The new offset is truncated to whole pixels before setOffset, which
						// ignores values outside the scrollable range.
						mScrollView.setOffset( (int)(mScrollView.yOffset + (mVelocityY * pSecondsElapsed) ) );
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
			return !bMoving;
		}		
	}
}
