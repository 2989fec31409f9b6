/*
 * Loads one strip image and cuts it into equally sized bitmaps at construction. The view is sized
 * to one tile and draws whichever tile mShownTile names; setShownTile switches tiles and marks the
 * view dirty.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image cut into "tiles" equal tiles, stacked vertically unless "orientation" is
 * "horizontal" (as GTButton's tiled images are), showing one tile at a time.
 */
public class GTTiledImageView extends GTView
{
	private static final String TAG = "GTTiledImageView";
	private static final boolean D = false;

	private Bitmap[] tiles;
	/**
	 * Public, but writing it directly skips the setDirty that setShownTile does.
	 */
	public int mShownTile;

	public GTTiledImageView(Context context, JSONObject desc) throws JSONException
	{
		// Width and height start at 0 and are set from the image below.
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
		mName = desc.getString("name");

		Bitmap image = loadBitmap(desc.getString("filename"), false);
		int count = desc.getInt("tiles");
		boolean bHorizontal = desc.has("orientation") && desc.getString("orientation").equals("horizontal");

		// Integer division: a horizontal 300x100 image with 3 tiles gives 100x100 tiles at x 0,
		// 100 and 200. Leftover pixels are dropped, and tiles must be positive or the division
		// throws.
		mWidth = bHorizontal ? image.getWidth() / count : image.getWidth();
		mHeight = bHorizontal ? image.getHeight() : image.getHeight() / count;
		tiles = new Bitmap[count];
		for (int i = 0; i < count; i++)
		{
			tiles[i] = Bitmap.createBitmap(image, bHorizontal ? i * mWidth : 0, bHorizontal ? 0 : i * mHeight, mWidth, mHeight);
			getAssetManager().trackBitmap(tiles[i]);
		}
		mShownTile = 0;
	}

	/**
	 * No range check: the tile must be within 0..tiles-1 or doDraw throws.
	 */
	public void setShownTile(int inTile)
	{
		if (inTile != mShownTile)
		{
			mShownTile = inTile;
			setDirty();
		}
	}

	@Override
	public void doDraw(Canvas c, boolean bAll)
	{
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		c.drawBitmap(tiles[mShownTile], mX, mY, paint);

		super.doDraw(c, bAll);
	}
}
