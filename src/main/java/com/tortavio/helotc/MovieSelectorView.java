package com.tortavio.helotc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup that builds its children from the "views" array of its JSON description and then wires
 * four named buttons. Three of them each launch MovieActivity with a different raw video id under
 * the "RESOURCE" extra, and "exit" closes the popup. doDraw paints a gray gradient beneath the
 * children.
 */
public class MovieSelectorView extends GTPopup {
	@SuppressWarnings("unused")
	private static final String TAG = "MovieSelectorView";
	private static final boolean D = false;


	public MovieSelectorView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		JSONArray views = desc.getJSONArray("views");
		for ( int i=0; i<views.length(); i++ ) {
			JSONObject view = views.getJSONObject(i);
			GTView aView = GTView.createView(mContext, view);
			this.addChild(aView);
		}

		// Each lookup is cast to GTButton and used without a null check, so the description must
		// contain "throttle", "control", "trim" and "exit" as buttons.
		GTButton throttleButton = (GTButton) this.findViewByName("throttle");
		throttleButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
		        Intent launchIntent = new Intent(mContext, MovieActivity.class);
				// MovieActivity reads this int with getInt and turns it into an android.resource
				// URI.
				launchIntent.putExtra("RESOURCE", R.raw.video1c);
		        mContext.startActivity(launchIntent);
			}
		});

		GTButton controlButton = (GTButton) this.findViewByName("control");
		controlButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
		        Intent launchIntent = new Intent(mContext, MovieActivity.class);
				launchIntent.putExtra("RESOURCE", R.raw.video2c);
		        mContext.startActivity(launchIntent);
			}
		});

		GTButton trimButton = (GTButton) this.findViewByName("trim");
		trimButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
		        Intent launchIntent = new Intent(mContext, MovieActivity.class);
				launchIntent.putExtra("RESOURCE", R.raw.video3c);
		        mContext.startActivity(launchIntent);
			}
		});
		
		GTButton doneButton = (GTButton) this.findViewByName("exit");
		doneButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
				// Only this button calls closeMe; the video buttons leave the popup open while the
				// video plays.
				closeMe();
			}
		});
		
		this.setDrawAllChildren();
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll) {
		// Hue and saturation 0 make both ends gray, at 95% and 75% brightness; super.doDraw runs
		// afterwards so the children paint over the background.
		int gradientStart = Color.HSVToColor(new float[]{0, 0, .95f});
		int gradientEnd = Color.HSVToColor(new float[]{0, 0, .75f});
		drawGradientBackground(c, gradientStart, gradientEnd);
		
		super.doDraw(c, bAll);
	}

}
