package com.tortavio.helotc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTCheckbox;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-flight popup whose JSON "views" entries are edited before the views are created. When the
 * device has neither audio-effects flag, the labels after "audioeffectslabel" shift up and that
 * label is dropped; with Beats audio it gets new text and colour. The "never again" choice is
 * written to the activity only on "letsfly", and "learnmore" either sets bShowMovieSelector and
 * closes or opens a web page.
 */
public class PreflightView extends GTPopup {
	@SuppressWarnings("unused")
	private static final String TAG = "PreflightView";
	private static final boolean D = false;

	private BaseActivity mBaseActivity;
	private boolean bDontShowAgain;
	/**
	 * Public so that whatever holds the popup can read it after the close; only the English
	 * "learnmore" path sets it true.
	 */
	public boolean bShowMovieSelector;

	public PreflightView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		// The context must be a BaseActivity, because the device flags and preferences are read
		// through it.
		this.mBaseActivity = (BaseActivity)context;
    	this.bShowMovieSelector = false;
		
		JSONArray views = desc.getJSONArray("views");
		if ((mBaseActivity.getDeviceManager().bHasAudioEffects == false) && 
			(mBaseActivity.getDeviceManager().bHasBeatsAudio == false) ) {
			// Without an audio effects label, move the following labels up one slot
			int lastY = 0;
			int tempY;
			boolean bMoveUp = false;
			for ( int i=0; i<views.length(); i++ ) {
				JSONObject view = views.getJSONObject(i);
				// Read before any put, so lastY carries each view's original y. Example:
				// audioeffectslabel at 130, labels at 160 and 190, button at 250 gives labels at
				// 130 and 160, and the button, not a GTLabel, ends the shift at 250.
				tempY = view.getInt("y");
				if (view.getString("name").equals("audioeffectslabel")) {
					bMoveUp = true;
				} else if (bMoveUp == true) {
					if (view.getString("type").equals("GTLabel")) {
						view.put("y", lastY);
					} else {
						bMoveUp = false;
					}
				}
				lastY = tempY;
			}
		}
		for ( int i=0; i<views.length(); i++ ) {
			JSONObject view = views.getJSONObject(i);
			// This label is created only when one of the two flags is set; otherwise its entry is
			// skipped, matching the shift above.
			if (view.getString("name").equals("audioeffectslabel")) {
				if (mBaseActivity.getDeviceManager().bHasAudioEffects) {
					GTView aView = GTView.createView(mContext, view);
					this.addChild(aView);
				} else
				if (mBaseActivity.getDeviceManager().bHasBeatsAudio) {
					view.put("text", "@beatsaudio");
					view.put("color", "RED");
					GTView aView = GTView.createView(mContext, view);
					this.addChild(aView);
				}
			} else {
				GTView aView = GTView.createView(mContext, view);
				this.addChild(aView);
			}
		}
		
		GTCheckbox neverCheckbox = (GTCheckbox) this.findViewByName("neveragaincheckbox");
		// The checkbox is optional; without it bDontShowAgain stays false.
		if ( neverCheckbox != null ) {
			bDontShowAgain = mBaseActivity.getPreFlightShown();
			
			neverCheckbox.setOn(bDontShowAgain);
			neverCheckbox.setListener(new GTCheckbox.GTCheckboxListener() {
				@Override
				public void OnValueChanged(boolean bOn) {
					// Only the field changes here; nothing is saved until "letsfly" is released.
					bDontShowAgain = bOn;
				}
			});
		}

		GTButton learnMoreButton = (GTButton) this.findViewByName("learnmore");
		learnMoreButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
				FlurryAgent.logEvent("Nav: Learn More (preflight)");
				// Non-English assets open the page in the browser instead, and the popup stays
				// open.
				if (getBaseActivity().getAssetManager().isEnglish() == true ) {
					// Show movie selector
					bShowMovieSelector = true;
					closeMe();
				} else {
					// Open website
			        Uri uriUrl = Uri.parse("http://www.vendor.example/product");
			        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			        mContext.startActivity(launchBrowser);
				}
			}
		});

		GTButton letsFlyButton = (GTButton) this.findViewByName("letsfly");
		letsFlyButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
				mBaseActivity.setPreFlightShown(bDontShowAgain);
				closeMe();
			}
		});
		
		this.setDrawAllChildren();
	}

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		int gradientStart = Color.HSVToColor(new float[]{0, 0, .95f});
		int gradientEnd = Color.HSVToColor(new float[]{0, 0, .75f});
		drawGradientBackground(c, gradientStart, gradientEnd);
		
		super.doDraw(c, bAll);
	}

}
