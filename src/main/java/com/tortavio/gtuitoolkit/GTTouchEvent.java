/*
 * Carries one pointer's position, action and id, plus the ITouchArea that claimed it; a view
 * claims an event through setHandler.
 */
package com.tortavio.gtuitoolkit;

import android.view.MotionEvent;

/**
 * One touch of one pointer, in window coordinates. The engine pools these and refills them with
 * set(); the handler is the area that claimed the touch.
 */
public class GTTouchEvent {
	private static final String TAG = "GTTouchEvent";
	private static final boolean D = false;

	/**
	 * Public and writable; the getters return these same fields.
	 */
	public float mX;
	public float mY;
	private int mAction;
	private int mPointerID;
	private MotionEvent mMotionEvent;
	private ITouchArea mHandler;

	public GTTouchEvent() {
	}

	/**
	 * Copies everything, the handler included.
	 */
	public GTTouchEvent(GTTouchEvent other) {
		set(other.mX, other.mY, other.mAction, other.mPointerID, other.mMotionEvent);
		// Must come after set(), which clears the handler.
		mHandler = other.mHandler;
	}

	/**
	 * Refills a pooled event. The handler is cleared, because a view claims an event only while
	 * it has none.
	 */
	public void set(float inX, float inY, int inAction, int inPointerID, MotionEvent inMotionEvent) {
		mX = inX;
		mY = inY;
		mAction = inAction;
		mPointerID = inPointerID;
		mMotionEvent = inMotionEvent;
		mHandler = null;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public int getAction() {
		return mAction;
	}

	public int getPointerID() {
		return mPointerID;
	}

	public ITouchArea getHandler() {
		return mHandler;
	}

	public void setHandler(ITouchArea inHandler) {
		mHandler = inHandler;
	}
}
