/*
 * A container view that builds its children from a JSON description and draws them on a rounded
 * dark panel. The JSON constructor reads the panel bounds, then turns each entry of the views
 * array into a child through createView and adds them in array order. doDraw fills and outlines
 * the panel and draws a separator under every child except the last. It then draws each visible,
 * on-screen child and clears its own dirty flag.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTGrouping extends GTView {

	private static final String TAG = "GTGrouping";
	private static final boolean D = false;
		
	public GTGrouping(Context c, int inX, int inY, int inWidth, int inHeight) {
		super(c, inX, inY, inWidth, inHeight);
		
	}
	
	public GTGrouping(Context c, JSONObject group) throws JSONException {
		super(c, GTAssetManager.getInt(group, "x"), GTAssetManager.getInt(group, "y"), GTAssetManager.getInt(group, "width"), GTAssetManager.getInt(group, "height"));
		
		JSONArray views = group.getJSONArray("views");
		
		for (int i = 0; i < views.length(); i++) {
			JSONObject view = views.getJSONObject(i);
			
			// Children are added in array order, which also decides which child edges get
			// separators.
			GTView aView = createView(mContext, view);
			addChild(aView);
		}
	}
	

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		logInfo();
		
		// draw the background
		RectF rectangle = new RectF(mX, mY, mX + mWidth, mY + mHeight);
		Paint paint = new Paint();
		
		paint.setColor(Color.rgb(41,41,41));
		paint.setStyle(Paint.Style.FILL);
		c.drawRoundRect(rectangle, 20, 20, paint);
		
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.5f);
		c.drawRoundRect(rectangle, 20, 20, paint);
		
		int numChildren = children.size();
		
		// draw horizontal lines between children
		for (int i = 0; i < numChildren - 1; i++) {
			GTView child = children.get(i);
			
			// Each line spans the full panel width at the child's bottom edge, using the black
			// 2.5-pixel stroke set above.
			c.drawLine(mX, child.mY + child.mHeight, mX + mWidth, child.mY + child.mHeight, paint);
		}
			
		for (int i = 0; i < numChildren; i++) {
			GTView child = children.get(i);
			if (!child.mHidden && child.isOnScreen())
			{
				child.logInfo();
				
				// Children are always drawn in full, whatever bAll is.
				child.doDraw(c, true);
			}
		}
		
		clearDirty();
	}
}
