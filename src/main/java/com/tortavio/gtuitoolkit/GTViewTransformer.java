/*
 * An abstract base for objects that change a target GTView: subclasses implement doTransform,
 * which takes a progress factor, and stopTransform. transformDone reports completion to the
 * listener.
 */
package com.tortavio.gtuitoolkit;

import android.graphics.Canvas;

public abstract class GTViewTransformer {
	private static final String TAG = "GTViewTransformer";
	private static final boolean D = false;

	public interface IViewTransformListener {
		public void transformDone(GTViewTransformer transformer);
	}
	
	boolean bStopped;
	GTView mTargetView;
	public IViewTransformListener listener;

	
	public GTViewTransformer(GTView inTargetView) {
		mTargetView = inTargetView;
	}
	
	public boolean shouldRemove() {
		return (false);
	}
	
	public abstract boolean doTransform(float inFactor);
	
	public abstract void stopTransform();
	
	public boolean doDraw(Canvas c) {
		return (false);
	}
	
	public void transformDone() {
		if (listener != null) {
			// Completion is reported only when a listener is set and bStopped is false.
			if (!bStopped) {
				listener.transformDone(this);
			}
		}
	}
	
}
