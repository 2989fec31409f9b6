package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup that builds its children from the "views" JSON array, closes when the view named
 * "donebutton" is released, and draws a gray gradient before its children.
 */
public class PowerCycleView extends GTPopup {
	@SuppressWarnings("unused")
	private static final String TAG = "PowerCycleView";
	private static final boolean D = false;

	public PowerCycleView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		
		JSONArray views = desc.getJSONArray("views");
		for ( int i=0; i<views.length(); i++ ) {
			JSONObject view = views.getJSONObject(i);
			GTView aView = GTView.createView(mContext, view);
			this.addChild(aView);
		}

		// Cast and used without a null check, so the description must include "donebutton" as a
		// GTButton.
		GTButton doneButton = (GTButton) this.findViewByName("donebutton");
		doneButton.setListener(new GTButton.ButtonListener() {	
			@Override
			public void OnRelease() {
				closeMe();
			}
		});
		
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll) {
		// Both colours are gray (hue and saturation 0), at 95% and 75% brightness.
		int gradientStart = Color.HSVToColor(new float[]{0, 0, .95f});
		int gradientEnd = Color.HSVToColor(new float[]{0, 0, .75f});
		drawGradientBackground(c, gradientStart, gradientEnd);
		
		super.doDraw(c, bAll);
	}

}
