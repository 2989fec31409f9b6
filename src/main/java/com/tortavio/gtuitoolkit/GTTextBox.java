/*
 * Reads font, color and alignment from the JSON into one Paint and breaks the text into mLines
 * once, in the constructor, using that Paint's measurements. doDraw only replays the stored lines,
 * so the text is fixed after construction.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paragraph: text read as GTLabel reads it, wrapped at word breaks into as many lines as the
 * box's width needs, drawn from the top of the box down.
 */
public class GTTextBox extends GTView
{
	private static final String TAG = "GTTextBox";
	private static final boolean D = false;

	private ArrayList<String> mLines = new ArrayList<String>();
	private Paint mPaint;

	public GTTextBox(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		mName = desc.getString("name");

		mPaint = new Paint();
		mPaint.setColor(getColorForString(desc.getString("color")));
		mPaint.setTextSize(GTAssetManager.getInt(desc, "fontSize"));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(desc.getBoolean("bold") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		String align = desc.getString("align");
		mPaint.setTextAlign(align.equals("center") ? Align.CENTER : (align.equals("right") ? Align.RIGHT : Align.LEFT));

		// Must follow the Paint setup, because measureText depends on the size and typeface set
		// just above.
		wrap(getString(desc, "text"));
	}

	private void wrap(String text) {
		String line = "";
		// Splits on single spaces, so two spaces in a row give an empty word that still joins a
		// line.
		for (String word : text.split(" ")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			// A word too wide for the box still goes on a line of its own, instead of leaving an
			// empty line before it.
			if (line.length() != 0 && mPaint.measureText(candidate) > mWidth) {
				mLines.add(line);
				line = word;
			} else {
				line = candidate;
			}
		}
		mLines.add(line);
	}

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		int x = mX;
		if (mPaint.getTextAlign() == Align.CENTER)
			x += mWidth / 2;
		else if (mPaint.getTextAlign() == Align.RIGHT)
			x += mWidth;

		float spacing = mPaint.getFontSpacing();
		// ascent is negative, so subtracting it puts the tops of the tallest glyphs at mY.
		float baseline = mY - mPaint.ascent();
		for (String line : mLines) {
			c.drawText(line, x, baseline, mPaint);
			baseline += spacing;
		}

		super.doDraw(c, bAll);
	}
}
