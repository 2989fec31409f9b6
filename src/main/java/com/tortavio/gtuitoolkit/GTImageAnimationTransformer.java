/*
 * Steps a frame-animated view through its frames at a fixed frame duration, as a transformer fed
 * elapsed seconds on each doTransform call. The constructor precomputes when each frame ends.
 * doTransform adds elapsed time to a running progress, wraps it at the total duration while
 * counting down loops, and shows the frame whose end lies past the progress. Once the loops run
 * out or stopTransform is called, shouldRemove reports true.
 */
package com.tortavio.gtuitoolkit;

public class GTImageAnimationTransformer extends GTViewTransformer
{
	private static final String TAG = "GTImageAnimationTransformer";
	private static final boolean D = false;

	/**
	 * Passing this as the loop count makes the progress wrap forever without counting loops.
	 */
	public static final int LOOP_CONTINUOUS = -1;

	private long mFrameDuration;
	private long	mAnimationProgress;
	private long	mAnimationDuration;
	private long[]	mFrameEndsInNanoseconds;
	private int		mFrames;
	private int		mInitialLoopCount;
	private int		mLoopCount;
	private boolean	bAnimating;

	/**
	 * @param inFrameDuration in milliseconds
	 */
	public GTImageAnimationTransformer(GTView.GTFrameAnimated inTargetView, long inFrameDuration, int inLoopCount)
	{
		super((GTView) inTargetView);
		mFrameDuration = inFrameDuration;
		mLoopCount = inLoopCount;
		mInitialLoopCount = inLoopCount;
		mFrames = inTargetView.getFrameCount();
		mFrameEndsInNanoseconds = new long[mFrames];
		// Cumulative frame end times in nanoseconds; e.g. 3 frames of 100 ms give 100e6, 200e6 and
		// 300e6, so the total duration is 300e6. The target must report at least one frame, since
		// the last element is read.
		arraySumInto(mFrames, mFrameDuration, mFrameEndsInNanoseconds, 1000L * 1000L);
		mAnimationDuration = mFrameEndsInNanoseconds[mFrames - 1];
		bAnimating = true;
	}
	
	private void arraySumInto(final int n, final long pValue, long[] pTargetValues, long pFactor) {
		pTargetValues[0] = pValue * pFactor;
		for(int i = 1; i < n; i++) {
			pTargetValues[i] = pTargetValues[i - 1] + (pValue * pFactor);
		}
	}
	
	@Override
	public boolean doTransform(float pSecondsElapsed)
	{
		if( bAnimating )
		{
			long nanoSecondsElapsed = (long)(1000 * 1000 * 1000 * pSecondsElapsed);
			mAnimationProgress += nanoSecondsElapsed;
	
			if( mAnimationProgress> mAnimationDuration )
			{
				mAnimationProgress %= mAnimationDuration;
				if( mInitialLoopCount != LOOP_CONTINUOUS )
					mLoopCount--;
			}
			// With a count of 0 the frames play once: the first wrap takes the count to -1 and
			// stops the animation.
			if( mInitialLoopCount != LOOP_CONTINUOUS && mLoopCount < 0 )
			{
				bAnimating = false;
			}
			else
			{
				int currentFrameIndex = calculateCurrentFrameIndex();

				((GTView.GTFrameAnimated) mTargetView).setFrame(currentFrameIndex);
			}
		}
		return false;
	}

	private int calculateCurrentFrameIndex()
	{
		long animationProgress = mAnimationProgress;
		long[] frameEndsInNanoseconds = mFrameEndsInNanoseconds;
		int frameCount = mFrames;

		for(int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			// Picks the first frame whose end lies past the progress; e.g. 150e6 ns with 100 ms
			// frames gives index 1. Progress exactly equal to the duration does not wrap above and
			// matches nothing here, so the last frame is shown.
			if(frameEndsInNanoseconds[frameIndex] > animationProgress) {
				return frameIndex;
			}
		}

		return frameCount - 1;
	}
	
	@Override
	public void stopTransform()
	{
		bAnimating = false;
	}

	@Override
	public boolean shouldRemove() {
		return !bAnimating;
	}

}
