package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup that builds its children from the "views" JSON array. Each of its two named buttons logs
 * an analytics event with the chosen value, sets the product type on the owning BaseActivity and
 * closes the popup.
 */
public class ProductSelector extends GTPopup {
	@SuppressWarnings("unused")
	private static final String TAG = "ProductSelector";
	private static final boolean D = false;
	
	public ProductSelector(Context context, JSONObject desc)
			throws JSONException {
		super(context, desc);
		
		JSONArray views = desc.getJSONArray("views");
		for ( int i=0; i<views.length(); i++ ) {
			JSONObject view = views.getJSONObject(i);
			GTView aView = GTView.createView(mContext, view);
			this.addChild(aView);
		}

		// From here down we assume the view names and types!
		
		GTButton classicButton = (GTButton) this.findViewByName("classicbutton");
		// Both buttons are used without a null check, so the description must provide
		// "classicbutton" and "missilesbutton" as GTButtons.
		classicButton.setListener(new GTButton.ButtonListener() {
			@Override
			public void OnRelease() {
				Map<String,String> parameters = new HashMap<String,String>();
				parameters.put("Value", "Classic");
				FlurryAgent.logEvent("Setting: Product", parameters);
				// The owner, not the context, is cast here, so the popup's owner must be a
				// BaseActivity.
				BaseActivity base = (BaseActivity) owner;
				// SettingsPanel.willBeShown reads this product type back to select its matching
				// helo button.
				base.setProductType(HeloAudioGenerator.kProductType_Classic);
				closeMe();
			}
		});
		
		GTButton missilesButton = (GTButton) this.findViewByName("missilesbutton");
		missilesButton.setListener(new GTButton.ButtonListener() {
			@Override
			public void OnRelease() {
				Map<String,String> parameters = new HashMap<String,String>();
				parameters.put("Value", "Missiles");
				FlurryAgent.logEvent("Setting: Product", parameters);
				BaseActivity base = (BaseActivity) owner;
				base.setProductType(HeloAudioGenerator.kProductType_Missiles);
				closeMe();
			}
		});
		
	}

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		// Gray gradient from 95% to 75% brightness, painted before the children.
		int gradientStart = Color.HSVToColor(new float[]{0, 0, .95f});
		int gradientEnd = Color.HSVToColor(new float[]{0, 0, .75f});
		drawGradientBackground(c, gradientStart, gradientEnd);
		
		super.doDraw(c, bAll);
	}

}
