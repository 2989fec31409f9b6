/*
 * Draws a single line of text with a given size, color, weight and alignment, configured from
 * constructor arguments or from a JSON description. A width or height of -1 marks that axis for
 * automatic sizing. measure fills such an axis from the text bounds of a paint set up like the
 * drawing paint. The setters that change text, size or weight measure again before marking the
 * view dirty. doDraw picks the anchor x from the alignment, draws the text, then calls the
 * superclass draw.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.json.JSONException;
import org.json.JSONObject;

public class GTLabel extends GTView
{
	private static final String TAG = "GTLabel";
    private static final boolean D = false;

    public static final Align ALIGN_LEFT = Paint.Align.LEFT;
    public static final Align ALIGN_CENTER = Paint.Align.CENTER;
    public static final Align ALIGN_RIGHT = Paint.Align.RIGHT;

    private boolean bMeasureW = false;
    private boolean bMeasureH = false;
    private String mText;
    private int mSize;
    private int mColor;
    private boolean mBold;
    private Align mAlignment = ALIGN_LEFT;
    private int mCenterX;
    private int mRightX;
	
    public GTLabel(Context context, int inX, int inY, int inWidth, int inHeight, String inText, int inSize, int inColor, boolean inBold)
    {
    	super(context, inX, inY, inWidth, inHeight);
    	mText = inText;
    	mSize = inSize;
    	mColor = inColor;
    	mBold = inBold;
    	mAlignment = ALIGN_LEFT;
    	
    	// bMeasureW and bMeasureH stay set, so later text, size or weight changes resize only
    	// these axes. An axis given a fixed size keeps it.
    	if( inWidth == -1 || inHeight == -1 )
    	{
    		bMeasureW = (mWidth == -1 );
    		bMeasureH = (mHeight == -1 );
    		measure();
    	}
        mName = inText;
    }

    public GTLabel(Context context, JSONObject desc) throws JSONException {
        super(context, desc);
        mText = getString(desc, "text");
        mSize = GTAssetManager.getInt(desc, "fontSize");
        mColor = getColorForString(desc.getString("color"));
        // "color" and "bold" are required, because getString and getBoolean throw JSONException
        // when a key is missing.
        mBold = desc.getBoolean("bold");
        
        // "align" must be present, because getString throws JSONException when the key is absent.
        // An unknown value keeps the left alignment.
        String align = desc.getString("align");
        if ( align != null )
        {
        	if( align.equals("center") )
        		mAlignment = ALIGN_CENTER;
        	else if( align.equals("left") )
        		mAlignment = ALIGN_LEFT;
        	else if( align.equals("right") )
        		mAlignment = ALIGN_RIGHT;
        }
        else
        	mAlignment = ALIGN_LEFT;
        
        if( mWidth == -1 || mHeight == -1)
		{
    		bMeasureW = (mWidth == -1 );
    		bMeasureH = (mHeight == -1 );
    		measure();
		}

        mName = desc.getString("name");
    }

    private void measure()
    {
        Paint paint = new Paint();
        paint.setTextSize(mSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTypeface(mBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        Rect bounds = new Rect();
        
        // The bounds are the tight box around the drawn glyphs, so the measured size follows the
        // actual characters rather than the font's full line height.
        paint.getTextBounds(mText, 0, mText.length(), bounds);
        if( bMeasureW )
        	mWidth = bounds.width();
        if( bMeasureH )
        	mHeight = bounds.height();
    }
    
    public void setText(String inText )
    {
    	// Compares references, so an equal string held in a different object still re-measures and
    	// redraws.
    	if( inText != mText )
    	{
    		mText = inText;
    		measure();
    		setDirty();
    	}
    }

    public void setSize(int inSize )
    {
    	if( inSize != mSize )
    	{
    		mSize = inSize;
    		measure();
    		setDirty();
    	}
    }
    public void setColor(int inColor )
    {
    	if( inColor != mColor )
    	{
    		mColor = inColor;
    		setDirty();
    	}
    }
    
    public void setBold(boolean inBold )
    {
    	if( inBold != mBold)
    	{
    		mBold = inBold;
    		measure();
    		setDirty();
    	}
    }
    
    public void setAlignment(Align inAlignment )
    {
    	if( inAlignment != mAlignment)
    	{
    		mAlignment = inAlignment;
    		setDirty();
    	}
    }
    
    @Override
    public void doDraw(Canvas c, boolean bAll)
    {
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setTextSize(mSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(mAlignment);
        paint.setTypeface(mBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        int x = mX;
        if( mAlignment == Align.CENTER )
        	x += (mWidth / 2);
        // With RIGHT alignment the text ends at x, so x is moved to the right edge of the box.
        else if( mAlignment == Align.RIGHT )
        	x += mWidth;
        	
        // Canvas.drawText treats y as the text baseline, so mY is the baseline, not the top of the
        // box.
        c.drawText(mText, x, mY, paint);
        
		super.doDraw(c, bAll);
    }
}
