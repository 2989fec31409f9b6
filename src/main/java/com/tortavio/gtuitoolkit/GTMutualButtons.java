/*
 * Builds one GTTwoStateButton child per JSON entry and routes each button's release to choose with
 * that button's index, so the group, not the buttons, keeps exactly one on. A release first
 * toggles the tapped button itself. choose then restores the one-on rule and tells the listener
 * only when the index changed. setChosenButton is the silent path for callers.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of GTTwoStateButtons, listed under "buttons", of which exactly one is on. Tapping
 * another one moves the choice and tells the listener; while mDisabled is set, touches are
 * taken and ignored.
 */
public class GTMutualButtons extends GTView {

	private static final String TAG = "GTMutualButtons";
	private static final boolean D = false;

	public interface MutualButtonsListener {
		public void OnChoiceChanged(int choice, int oldChoice);
	}

	private GTTwoStateButton[] buttons;
	private int mChoice = 0;
	private MutualButtonsListener listener = null;

	public GTMutualButtons(Context c, JSONObject desc) throws JSONException {
		super(c, desc);
		mName = desc.getString("name");

		JSONArray views = desc.getJSONArray("buttons");
		buttons = new GTTwoStateButton[views.length()];
		for (int i = 0; i < views.length(); i++) {
			// A copy of i is needed because the anonymous listener can only capture an effectively
			// final variable.
			final int index = i;
			buttons[i] = new GTTwoStateButton(mContext, views.getJSONObject(i));
			buttons[i].setListener(new GTButton.ButtonListener() {
				@Override
				public void OnRelease() {
					choose(index);
				}
			});
			addChild(buttons[i]);
		}
		// Needs at least one entry in buttons; with none, index 0 throws.
		buttons[mChoice].setOn(true);
	}

	public void setListener(MutualButtonsListener inListener) {
		listener = inListener;
	}

	/**
	 * Sets the choice without telling the listener.
	 */
	public void setChosenButton(int inChoice) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setOn(i == inChoice);
		}
		mChoice = inChoice;
	}

	private void choose(int inChoice) {
		int oldChoice = mChoice;
		// The tapped button turned itself off when it was already the choice.
		setChosenButton(inChoice);
		// Example: with choice 0, tapping button 2 calls OnChoiceChanged(2, 0), while tapping
		// button 0 again calls nothing.
		if (inChoice != oldChoice && listener != null) {
			listener.OnChoiceChanged(inChoice, oldChoice);
		}
	}

	@Override
	public boolean onTouch(GTTouchEvent event) {
		// While disabled, the group claims the touch and returns true, so no child button sees it.
		if (mDisabled) {
			event.setHandler(this);
			return true;
		}
		return super.onTouch(event);
	}
}
