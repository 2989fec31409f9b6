/*
 * Each doTransform call adds speed times elapsed seconds to mTravelled and places the view at that
 * fraction of the straight line from the start point. Moves given a duration turn it into a speed
 * in setNewTarget.
 */
package com.tortavio.gtuitoolkit;

/**
 * Moves a view with setPosition toward a target in window coordinates, stepping by the elapsed
 * time, and snaps onto the target when it gets there. A looping move jumps back to where it
 * started and runs again until its loops are spent.
 */
public class GTViewMoveTransformer extends GTViewTransformer {
	private static final String TAG = "GTViewMoveTransformer";
	private static final boolean D = false;

	/**
	 * With bReuse set, the transformer stays registered after it arrives, so setNewTarget can
	 * start it again.
	 */
	public boolean bReuse = false;

	private boolean bMoving;
	private float mSeconds;		// duration of one run, or 0 when mSpeed is given
	private float mSpeed;		// pixels per second
	private int mLoops;
	private int mStartX;
	private int mStartY;
	private int mTargetX;
	private int mTargetY;
	private float mDistance;
	private float mTravelled;

	/**
	 * Arrives after inSeconds.
	 */
	public GTViewMoveTransformer(GTView inTargetView, int inX, int inY, float inSeconds) {
		this(inTargetView, inX, inY, inSeconds, 1);
	}

	/**
	 * Moves at inVelocity pixels per second.
	 */
	public GTViewMoveTransformer(GTView inTargetView, int inX, int inY, long inVelocity) {
		super(inTargetView);
		// mSeconds stays 0, so setNewTarget keeps this speed. An int literal as the fourth
		// argument picks this constructor over the float one, so passing 2 means 2 pixels per
		// second, not 2 seconds.
		mSpeed = inVelocity;
		mLoops = 1;
		setNewTarget(inX, inY);
	}

	/**
	 * Each of the inLoops runs takes inSeconds.
	 */
	public GTViewMoveTransformer(GTView inTargetView, int inX, int inY, float inSeconds, int inLoops) {
		super(inTargetView);
		mSeconds = inSeconds;
		mLoops = inLoops;
		setNewTarget(inX, inY);
	}

	/**
	 * Starts again from where the view is now.
	 */
	public void setNewTarget(int inX, int inY) {
		mStartX = mTargetView.mX;
		mStartY = mTargetView.mY;
		mTargetX = inX;
		mTargetY = inY;
		mDistance = (float) Math.hypot(mTargetX - mStartX, mTargetY - mStartY);
		if (mSeconds > 0) {
			// Example: a move from y 0 to -100 in 1 second gives mDistance 100 and mSpeed 100
			// pixels per second.
			mSpeed = mDistance / mSeconds;
		}
		mTravelled = 0;
		// Cleared so that a stopped transformer can be started again.
		bStopped = false;
		bMoving = true;
	}

	@Override
	public boolean doTransform(float inSecondsElapsed) {
		if (!bMoving) {
			return false;
		}
		mTravelled += mSpeed * inSecondsElapsed;
		// A zero distance always lands here, so the fraction below never divides by zero. Any
		// overshoot past the target is dropped, not carried into the next loop.
		if (mTravelled >= mDistance) {
			// Example with 2 loops of 100 px at 100 px/s: 0.5 s puts the view halfway, and 0.6 s
			// more jumps it back to the start for the last run.
			if (mLoops > 1) {
				mLoops--;
				mTravelled = 0;
				mTargetView.setPosition(mStartX, mStartY);
			} else {
				bMoving = false;
				mTargetView.setPosition(mTargetX, mTargetY);
			}
		} else {
			float fraction = mTravelled / mDistance;
			mTargetView.setPosition(Math.round(mStartX + (mTargetX - mStartX) * fraction),
					Math.round(mStartY + (mTargetY - mStartY) * fraction));
		}
		return true;
	}

	/**
	 * Stops without telling the listener.
	 */
	@Override
	public void stopTransform() {
		bStopped = true;
		bMoving = false;
	}

	@Override
	public boolean shouldRemove() {
		return !bReuse && !bMoving;
	}
}
