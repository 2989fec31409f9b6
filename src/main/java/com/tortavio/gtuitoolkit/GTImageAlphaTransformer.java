/*
 * Animates a GTImageView's alpha linearly toward a target over a given duration. The constructor
 * and restartTransform compute a per-millisecond rate from the distance between the view's current
 * alpha and the target. Each doTransform step moves the alpha by elapsed milliseconds times that
 * rate, clamps it at the target and then ends the change. shouldRemove reports true once the
 * change has ended or was stopped, while pauseTransform only freezes the steps.
 */
package com.tortavio.gtuitoolkit;

public class GTImageAlphaTransformer extends GTViewTransformer {
	private static final String TAG = "GTImageAlphaTransformer";
	private static final boolean D = false;
	
	public static final int LOOP_CONTINUOUS  = -1;
	
	private int mMinAlpha;
	private int mMaxAlpha;
	private int mTargetAlpha;
	private float mDuration;
	
	private boolean bChanging = false;
	private boolean mRaising;
	private boolean bPaused = false;
	
	private float mAlphaPerMillisecond;
	
	private int mLoopCount;
	private int mInitialLoopCount;
	
	public GTImageAlphaTransformer(GTImageView inTargetView, int inTargetAlpha, int inMinAlpha, int inMaxAlpha, float inDuration, int inLoopCount) {
		super(inTargetView);
		
		mLoopCount = inLoopCount;
		mInitialLoopCount = inLoopCount;
		
		mTargetAlpha = inTargetAlpha;
		
		mMinAlpha = inMinAlpha;
		mMaxAlpha = inMaxAlpha;
		mDuration = inDuration;
		calculateAPM();
		
		// Equal alphas count as lowering; the first step then clamps straight to the target and
		// ends the change.
		if (inTargetAlpha > inTargetView.getAlpha())
			mRaising = true;
		else
			mRaising = false;
		
		bChanging = true;
	}
	
	private void calculateAPM()
	{
		// Example: alpha 55 to target 255 over 2 seconds gives 200 / 2000 = 0.1 per millisecond.
		float diff = Math.abs(mTargetAlpha - ((GTImageView)mTargetView).getAlpha());
		float milliseconds = mDuration * 1000;
		mAlphaPerMillisecond = diff / milliseconds;
	}

	@Override
	public boolean doTransform(float elapsedSeconds) {
		if (bChanging && !bPaused)
		{			
			int milliseconds = (int) (elapsedSeconds * 1000);
			// Truncated to int: at 0.1 per millisecond a 16 ms frame adds 1, while a 9 ms frame
			// adds 0.
			int addAlpha = (int) (milliseconds * mAlphaPerMillisecond);
			
			if (!mRaising)
				addAlpha = -addAlpha;
			
			int currentAlpha = ((GTImageView)mTargetView).getAlpha();
			int newAlpha = currentAlpha + addAlpha;
			
			// deal with bounds		
			if (mRaising)
			{
				if (newAlpha >= mTargetAlpha)
				{
					newAlpha = mTargetAlpha;
					bChanging = false;
				}
			} else {
				if (newAlpha <= mTargetAlpha)
				{
					newAlpha = mTargetAlpha;
					bChanging = false;
				}
			}
			
			((GTImageView)mTargetView).setAlpha(newAlpha);
		}
		
		return true;
	}

	public void pauseTransform() {
		bPaused = true;
	}

	/**
	 * Recomputes the rate from the view's present alpha, so the remaining distance is spread over
	 * the full duration again.
	 */
	public void restartTransform() {
		calculateAPM();
		bChanging = true;
		bPaused = false;
		bStopped = false;
	}

	@Override
	public void stopTransform() {
		bStopped = true;
		bChanging = false;
	}

	@Override
	public boolean shouldRemove() {
		return !bChanging;
	}
}
