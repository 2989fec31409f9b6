/*
 * A GTView for the engine's popup slot. shouldPresent lets a subclass decline when its turn comes,
 * and closeMe routes dismissal through the engine instead of removing the view itself.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view that the engine shows over everything else, one at a time. Subclasses add their own
 * "views"; closeMe dismisses the popup through the engine, which tells the owner.
 */
public class GTPopup extends GTView {

	private static final String TAG = "GTPopup";
	private static final boolean D = false;

	public interface IPopupOwner {
		public void onPopupDismissed(GTPopup pop);
	}

	/**
	 * Null unless assigned from outside; nothing in this class sets it.
	 */
	public IPopupOwner owner;

	public GTPopup(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
	}

	/**
	 * The engine drops a popup that says false here when its turn comes.
	 */
	public boolean shouldPresent() {
		return true;
	}

	public void closeMe() {
		getEngine().dismissPopup(this);
	}
}
