/*
 * Builds and runs a tree of rectangular views described by JSON: createView reads "type",
 * constructs the matching view class and recursively adds the "views" children. Each view keeps a
 * parent-relative base offset and a window-absolute position; addChild, offsetChildren and
 * setPosition keep absolute = parent absolute + base. Two flags climb to the root through
 * m_Parent: dirty, which is cleared after doDraw, and handles-touch, which marks a path to any
 * view wanting touches. doDraw paints children in list order, while onTouch tries them in reverse
 * and forwards to the topmost hit. The bitmap helpers need the context to be a GTBaseActivity, and
 * most hand their results to the asset manager's trackBitmap.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTView implements ITouchArea {
	private static final String TAG = "GTView";
	private static final boolean D = false;

	/**
	 * Sentinel for a base x or y, or an overlay x or y, meaning "center on this axis"; addChild
	 * and createOverlayButton replace it with the computed centered offset.
	 */
	public static final int CENTER = -1;
	
	public interface GTFrameAnimated {
		public void setFrame(int frame);
		public int getFrameCount();
	}
	
	/**
	 * Created lazily by addChild, so null means no children. List order is paint order: later
	 * children paint over earlier ones and get the first chance at touches.
	 */
	protected ArrayList <GTView> children;

	/**
	 * Base offsets may still hold CENTER until addChild resolves them against the parent's size.
	 */
	public int mBaseX;		// x relative to parent
	public int mBaseY;		// y relative to parent
	public int mX;			// x relative to window
	public int mY;			// y relative to window
	public int mWidth;
	public int mHeight;
	
	/**
	 * Once set there is no reset in this class, so doDraw repaints every child on each pass, dirty
	 * or not.
	 */
	private boolean mMustDrawAllChildren;
	
	/**
	 * Assigned by addChild; setDirty and setHandlesTouchEvents walk this link up to the root.
	 */
	protected GTView m_Parent = null;

	/**
	 * Set through setDirty and cleared only at the end of this view's own doDraw.
	 */
	protected boolean mDirty;
	protected boolean mHandlesTouchEvents;		// true if this view or (at least)
												// one of this view's children want touch events 
			
	public GTViewTransformer mTransformer;
	
	protected Context mContext;
	
	protected boolean mHidden;
	public boolean mDisabled;
	
	/**
	 * Zero means no background fill, so a fully transparent black background can't be requested.
	 */
	protected int bgColor;
	
	public String mName;

	/**
	 * Until the view is added to a parent, its absolute position equals its base offset.
	 */
	public GTView(Context context, int inX, int inY, int inWidth, int inHeight) {
		mContext = context;
		mBaseX = inX;
		mBaseY = inY;
		mX = inX;
		mY = inY;
		mWidth = inWidth;
		mHeight = inHeight;
		mHandlesTouchEvents = false;
		mTransformer = null;
		mHidden = false;
		mDisabled = false;
		bgColor = 0;
		mName = "NoName";
	}
	
	/**
	 * The "bgcolor" key is optional: getString throws when it is absent and the catch leaves
	 * bgColor at 0.
	 */
	public GTView(Context context, JSONObject desc) throws JSONException {
		this ( context
			 , GTAssetManager.getInt(desc, "x")
			 , GTAssetManager.getInt(desc, "y")
			 , GTAssetManager.getInt(desc, "width")
			 , GTAssetManager.getInt(desc, "height")
			 );
		try {
			String bgcolor = desc.getString("bgcolor");
			if (bgcolor != null) {
				bgColor = getColorForString(bgcolor);
			}
		} catch (JSONException ex) {}
	}
	
	/**
	 * "type" is required and must name a known view. Children listed under "views" are built
	 * recursively and added in array order, which is their draw order and the reverse of their
	 * touch order. A missing "views" key is not an error.
	 */
	public static GTView createView(Context context, JSONObject desc) throws JSONException {
		GTView view = null;
		String type = desc.getString("type");
		if (type.equals("GTView")) {
			view = new GTView(context, desc);
		}
		else if (type.equals("GTLabel")) {
			view = new GTLabel(context, desc);
		}
		else if (type.equals("GTCheckbox")) {
			view = new GTCheckbox(context, desc);
		}
		else if (type.equals("GTButton")) {
			view = new GTButton(context, desc);
		}
		else if (type.equals("GTTwoStateButton")) {
			view = new GTTwoStateButton(context, desc);
		}
		else if (type.equals("GTArrayButton")) {
			view = new GTArrayButton(context, desc);
		}
		else if (type.equals("GTTextBox")) {
			view = new GTTextBox(context, desc);
		}
		else if (type.equals("GTImageView")) {
			view = new GTImageView(context, desc);
		}
		else if (type.equals("GTArrayImageView")) {
			view = new GTArrayImageView(context, desc);
		}
		else if (type.equals("GTProgressBar")) {
			view = new GTProgressBar(context, desc);
		}
		else if (type.equals("GTTiledImageView")) {
			view = new GTTiledImageView(context, desc);
		}
		else {
			// When this happens in a nested call, the parent's loop catches the exception and
			// drops just this child.
			throw new JSONException("Unknown view type " + type);
		}
		try {
			JSONArray views = desc.getJSONArray("views");
			if (views != null) {
				// A child that fails to build is left out; its siblings are still added.
				for (int i = 0 ; i < views.length() ; i++) {
					try {
						JSONObject v = views.getJSONObject(i);
						view.addChild(createView(context, v));
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (JSONException ex) {}
		return view;
	}
	
	/**
	 * The redraw is requested only when the value actually changes.
	 */
	public void setHidden(boolean inHidden) {
		if (inHidden != mHidden) {
			mHidden = inHidden;
			setDirty();
		}
	}
	
	public boolean isHidden() {
		return (mHidden);
	}
	
	public void setEnabled(boolean inEnabled) {
		// True exactly when the state changes: for an enabled view (mDisabled false),
		// setEnabled(false) matches, becomes disabled and marks dirty.
		if (inEnabled == mDisabled) {
			mDisabled = !inEnabled;
			setDirty();
		}
	}
	
	public boolean isEnabled() {
		return !mDisabled;
	}
	
	public void setDrawAllChildren() {
		mMustDrawAllChildren = true;
	}
	
	public void setBackgroundColor(int inColor) {
		if (bgColor != inColor) {
			bgColor = inColor;
			setDirty();
		}
	}
	
	public boolean hasChildren() {
		int numChildren = 0;
		if (children != null) {
			numChildren = children.size();
		}
		return (numChildren != 0);
	}
	
	public void removeChildren() {
		if (children != null) {
			children.clear();
		}
	}

	/**
	 * Order matters: CENTER offsets are resolved before the absolute position is computed, the
	 * child's subtree is re-offset after that, and m_Parent is linked before setDirty so the flag
	 * reaches this view. Example: a parent at mX 10 and 320 wide, with a 100-wide child at CENTER,
	 * gives the child base (320-100)/2 = 110 and mX 120.
	 */
	public void addChild(GTView inChild) {
		if (children == null) {
			children = new ArrayList <GTView> ();
		}
		try {
			if (inChild.mBaseX == GTView.CENTER) {
				inChild.mBaseX = (mWidth - inChild.mWidth) / 2;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (inChild.mBaseY == GTView.CENTER) {
			inChild.mBaseY = (mHeight - inChild.mHeight) / 2;
		}
		inChild.mX = mX + inChild.mBaseX;
		inChild.mY = mY + inChild.mBaseY;
		children.add(inChild);
		// A child that already wants touches makes this view and its ancestors route touches down
		// to it.
		if (inChild.mHandlesTouchEvents) {
			setHandlesTouchEvents();
		}
		inChild.offsetChildren();
		inChild.m_Parent = this;
		// The flag climbs to the root, so a tree that is already drawn also draws the new child.
		inChild.setDirty();
	}
	
	/**
	 * Recomputes absolute positions for the whole subtree from this view's current mX/mY without
	 * marking anything dirty.
	 */
	public void offsetChildren() {
		if (children != null) {
			int numChildren = children.size();
			for (int i = 0 ; i < numChildren ; i++) {
				GTView child = children.get(i);
				child.mX = mX + child.mBaseX;
				child.mY = mY + child.mBaseY;
				child.offsetChildren();
			}
		}
	}
	
	/**
	 * Sets the absolute position directly and leaves mBaseX/mBaseY unchanged; each descendant is
	 * then moved by its base offset and marks itself and its ancestors dirty.
	 */
	public void setPosition(int inX, int inY) {
		mX = inX;
		mY = inY;
		setDirty();
		positionChildren();
	}
	
	private void positionChildren() {
		if (children != null) {
			int numChildren = children.size();
			for (int i = 0 ; i < numChildren ; i++) {
				GTView child = children.get(i);
				child.setPosition(mX + child.mBaseX, mY + child.mBaseY);
			}
		}
	}

	/**
	 * Recursive up to the root, so a dirty root means something below it needs repainting.
	 */
	protected void setDirty() {
		mDirty = true;
		if (m_Parent != null) {
			m_Parent.setDirty();
		}
	}
	
	protected void clearDirty() {
		mDirty = false;
	}
	
	public void setHandlesTouchEvents() {
		mHandlesTouchEvents = true;
		if (m_Parent != null) {
			m_Parent.setHandlesTouchEvents();
		}
	}
	
	/**
	 * Clears only this view's flag; ancestors keep theirs.
	 */
	public void clearHandlesTouchEvents() {
		mHandlesTouchEvents = false;
	}
	
	//===================================================================
	// Draw methods
	//===================================================================	
	
	public void doDraw(Canvas c, boolean bAll) {
		// Empty in this class.
		logInfo();
		
		// The background is painted before the children so they draw over it.
		if (bgColor != 0) {
			drawSolidBackground(c, bgColor);
		}
		
		if (children != null) {
			int numChildren = children.size();
			for (int i = 0 ; i < numChildren ; i++) {
				GTView child = children.get(i);
				// bAll is passed down, so a full redraw covers the whole subtree; otherwise only
				// dirty children repaint. Hidden or off-screen dirty children aren't drawn and so
				// keep their dirty flag.
				if (child.mDirty || bAll || mMustDrawAllChildren) {
					if (!child.mHidden) {
						if (child.isOnScreen()) {
							child.doDraw(c, bAll);
						}
					}
				}
			}
		}
		
		// A child's flag is cleared by its own doDraw, so this clears only this view.
		clearDirty();
	}
	
	protected void drawSolidBackground(Canvas c, int inColor) {
		Paint paint = new Paint();
		paint.setColor(inColor);
		// Uses window coordinates, so the canvas is expected to cover the whole window.
		Rect rect = new Rect(mX, mY, mX + mWidth, mY + mHeight);
		c.drawRect(rect, paint);
	}
	
	protected void drawGradientBackground(Canvas c, int[] colors) {
		// A top-to-bottom linear gradient clipped to this view's rectangle, with 20-pixel rounded
		// corners.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setGradientRadius(mWidth * 2);
		gradient.setDither(true);
		gradient.setGradientCenter(-.1f, -.1f);
		gradient.setBounds(getRect());
		gradient.setCornerRadius(20.0f);
		gradient.draw(c);
	}
	
	protected void drawGradientBackground(Canvas c, int startColor, int endColor) {
		int[] colors = { startColor , endColor };
		drawGradientBackground(c, colors);
	}
	
	//===================================================================
	// Touch methods
	//===================================================================
	
	protected boolean hitTest(int hitX, int hitY) {
		// By default any point inside the bounds is a hit; this is the hook a view can override to
		// narrow its touch shape.
		return true;
	}

	public boolean onTouch(GTTouchEvent event) {
		if (children != null) {
			// Walks from the last child, the one painted on top, down to the first; only the first
			// child that wants touches, is visible, contains the point and passes hitTest receives
			// the event.
			for (int i = children.size() - 1 ; i >= 0 ; i--) {
				GTView child = children.get(i);
				if (child.mHandlesTouchEvents) {
					if (!child.isHidden()) {
						if (child.contains(event.getX(), event.getY())) {
							if (child.hitTest((int)event.getX(), (int)event.getY())) {
								child.onTouch(event);
								break;
							}
						}
					}
				}
			}
		}
		// The deepest view reached sets itself as handler on the way back up, so ancestors only
		// claim the event when no descendant did.
		if (event.getHandler() == null) {
			event.setHandler(this);
		}
		return true;
	}
	
	public void cancelPress() {
		
	}
	
	//===================================================================
	// Helper methods
	//===================================================================
	
	protected GTUIEngine getEngine() {
		// Throws ClassCastException if the context does not implement IEngineOwner.
		GTUIEngine.IEngineOwner base = (GTUIEngine.IEngineOwner) mContext;
		return (base.getEngine());
	}
	
	protected GTAssetManager getAssetManager() {
		GTBaseActivity base = (GTBaseActivity) mContext;
		return (base.mAssetManager);
	}
	
	protected GTBaseActivity getBaseActivity() {
		return ((GTBaseActivity) mContext);
	}
	
	protected Rect getRect() {
		return (new Rect(mX, mY, mX + mWidth, mY + mHeight));
	}
	
	public Bitmap rotateBitmap(Bitmap source, int degrees, int targetWidth, int targetHeight) {
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Matrix matrix = new Matrix();
		// Rotates about the source's center and draws at the target's origin; anything outside the
		// caller-chosen target size is clipped.
		matrix.setRotate(degrees, source.getWidth() / 2, source.getHeight() / 2);
		canvas.drawBitmap(source, matrix, new Paint());
		getAssetManager().trackBitmap(targetBitmap);
		return (targetBitmap);
	}
	
	protected Bitmap loadBitmap(String path, boolean bSet) {
		Bitmap bitmap = getAssetManager().loadBitmap(path);
		// With bSet the view takes the bitmap's size.
		if (bSet) {
			mWidth = bitmap.getWidth();
			mHeight = bitmap.getHeight();
		}
		return (bitmap);
	}
	
	public Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
		int width = source.getWidth();
		int height = source.getHeight();
		// -1 keeps that dimension: a 200x100 source scaled to (100, -1) gives factors 0.5 and 1.0,
		// so the result is 100x100.
		float scaleWidth = (float) ((newWidth == -1) ? width : newWidth) / width;
		float scaleHeight = (float) ((newHeight == -1) ? height : newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, 
				width, height, matrix, true);
		getAssetManager().trackBitmap(resizedBitmap);
		return (resizedBitmap);
	}
	
	public Bitmap createSolidBitmap(JSONObject desc) {
		int width = 0;
		int height = 0;
		int color = 0;
		// Any JSON failure leaves the remaining values at their zero defaults and execution
		// continues.
		try {
			width = GTAssetManager.getInt(desc, "width");
			height = GTAssetManager.getInt(desc, "height");
			String s = desc.getString("color");
			color = getColorForString(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(color);
		Rect rect = new Rect(0, 0, width, height);
		canvas.drawRect(rect, paint);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	
	public Bitmap createGradientBitmap(JSONObject desc) {
		int width = 0;
		int height = 0;
		int[] colors = null;
		try {
			width = GTAssetManager.getInt(desc, "width");
			height = GTAssetManager.getInt(desc, "height");
			JSONArray gradient = desc.getJSONArray("gradient");
			colors = getColorsFromArray(gradient);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike drawGradientBackground, the corners stay square.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Rect rect = new Rect(0, 0, width, height);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setGradientRadius(width * 2);
		gradient.setDither(true);
		gradient.setGradientCenter(-.1f, -.1f);
		gradient.setBounds(rect);
		gradient.draw(canvas);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	
	public Bitmap createPressedBitmap(Bitmap source) {
		Bitmap bmp = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		// Multiplying by GRAY darkens every channel by the same factor, so white becomes GRAY and
		// black stays black.
		paint.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(source, 0, 0, paint);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	
	public Bitmap createOverlayButton(Bitmap source, 
			Bitmap overlay, int overlayX, int overlayY) {
		// The result has the source's size; overlay parts past its edges are clipped.
		Bitmap bmp = Bitmap.createBitmap(source.getWidth(), 
				source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		canvas.drawBitmap(source, 0, 0, paint);
		
		// Each axis is centered independently, so only x or only y may be CENTER.
		int centerX = (source.getWidth() - overlay.getWidth()) / 2;
		int centerY = (source.getHeight() - overlay.getHeight()) / 2;
		canvas.drawBitmap(overlay, 
				(overlayX == GTView.CENTER) ? centerX : overlayX, 
				(overlayY == GTView.CENTER) ? centerY : overlayY, 
				paint);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	
	public Bitmap createCenteredOverlayButton(Bitmap source, 
			Bitmap overlay) {
		int centerX = (source.getWidth() - overlay.getWidth()) / 2;
		int centerY = (source.getHeight() - overlay.getHeight()) / 2;
		return (createOverlayButton(source, overlay, centerX, centerY));
	}
		
	public Bitmap createTextBitmap(String inText, 
			int inSize, 
			int inColor, 
			boolean inBold) {
		Paint paint = new Paint();
		paint.setTextSize(inSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTypeface(inBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		Rect bounds = new Rect();
		paint.getTextBounds(inText, 0, inText.length(), bounds);
		// The bitmap is twice the measured text width, and the text is centered horizontally in
		// it.
		Bitmap bmp = Bitmap.createBitmap(bounds.width() * 2, bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		paint.setColor(inColor);
		paint.setShadowLayer(1.5f, 0.0f, -1.0f, Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline is height minus the bottom extent, so descenders fit: bounds with top -20
		// and bottom 5 give a height of 25 and a baseline of 20.
		canvas.drawText(inText, bmp.getWidth() / 2, bounds.height() - bounds.bottom, paint);
		getAssetManager().trackBitmap(bmp);
		return (bmp);
	}

	//===================================================================
	// JSON builders
	//===================================================================
	
	public int getColorForString(String s) {
		int color = Color.RED;
		if (s.startsWith("#")) {
			color = Color.parseColor(s);
		}
		else if (s.equals("BLACK")) {
			color = Color.BLACK;
		}
		else if (s.equals("LTGRAY")) {
			color = Color.LTGRAY;
		}
		else if (s.equals("WHITE")) {
			color = Color.WHITE;
		}
		else if (s.equals("RED")) {
			color = Color.RED;
		}
		else if (s.equals("BLUE")) {
			color = Color.BLUE;
		}
		return (color);
	}
	
	public int[] getColorsFromArray(JSONArray array) {
		// Each element must be an object with a "color" key; a bad entry leaves its slot at 0,
		// which is transparent.
		int[] colors = new int[array.length()];
		for (int i = 0 ; i < array.length() ; i++) {
			String s = null;
			try {
				s = array.getJSONObject(i).getString("color");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (s != null) {
				int color = getColorForString(s);
				colors[i] = color;
			}
		}
		return (colors);
	}
	
	public String getString(JSONObject ob, String tag) {
		String text = null;
		try {
			text = ob.getString(tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String s = null;
		if (text != null) {
			// A leading "@" makes the rest a key in the asset manager's string table, so "@title"
			// looks up "title". A missing tag returns null.
			if (text.startsWith("@")) {
				s = getAssetManager().getString(text.substring(1));
			}
			else {
				s = text;
			}
		}
		return (s);
	}
	
	/**
	 * Stretches the nine-patch to exactly w by h. The result isn't tracked here; buildBitmap
	 * tracks it.
	 */
	private Bitmap bitmapFrom9Patch(NinePatchDrawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return (bitmap);
	}
	
	public Bitmap buildBitmap(JSONObject desc) {
		Bitmap bitmap = null;
		try {
			String filename = desc.getString("filename");
			if (getAssetManager().isNinePatch(filename)) {
				NinePatchDrawable drawable = getAssetManager().loadNinePatch(filename);
				// A nine-patch is rendered only when "scale" is present; otherwise bitmap stays
				// null.
				if (desc.has("scale")) {
					JSONObject scale = desc.getJSONObject("scale");
					if (scale != null) {
						float patchScale = GTAssetManager.get9PatchScale();
						int width = scale.getInt("width");
						int height = scale.getInt("height");
						// The requested size is multiplied by the global nine-patch scale, e.g.
						// 100x40 at 1.5 becomes 150x60.
						if (patchScale != 1.0f) {
							width = (int) (width * patchScale);
							height = (int) (height * patchScale);
						}
						bitmap = bitmapFrom9Patch(drawable, width, height);
					}
				}
			}
			else {
				bitmap = getAssetManager().loadBitmap(desc.getString("filename"));
			}
			// Throws when "overlays" is absent; the catch keeps the bitmap built so far.
			JSONArray overlays = desc.getJSONArray("overlays");
			if (overlays != null) {
				for (int i = 0 ; i < overlays.length() ; i++) {
					JSONObject overlay = overlays.getJSONObject(i);
					String type = overlay.getString("type");
					if (type.equals("text")) {
						String text = getString(overlay, "text");
						int fontSize = GTAssetManager.getInt(overlay, "fontSize");
						int color = getColorForString(overlay.getString("color"));
						boolean bold = overlay.getBoolean("bold");
						int x = GTAssetManager.getInt(overlay, "x");
						int y = GTAssetManager.getInt(overlay, "y");
						Bitmap overlayBitmap = createTextBitmap(text, fontSize, color, bold);
						// Each overlay yields a new composed bitmap, so later overlays draw on top
						// of earlier ones.
						bitmap = createOverlayButton(bitmap, overlayBitmap, x, y);
					}
					else if (type.equals("bitmap")) {
						int x = GTAssetManager.getInt(overlay, "x");
						int y = GTAssetManager.getInt(overlay, "y");
						Bitmap overlayBitmap = getAssetManager().loadBitmap(overlay.getString("filename"));
						bitmap = createOverlayButton(bitmap, overlayBitmap, x, y);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Whatever was built, even after a JSON failure, is passed to trackBitmap.
		getAssetManager().trackBitmap(bitmap);
		return (bitmap);
	}
	
	//===================================================================
	// Debugging
	//===================================================================
	
	public boolean isOnScreen() {
		// doDraw consults this before drawing a child.
		return (true);
	}
	
	protected String getInfo() {
		String s = (mName != null) ? mName : "NoName";
		String info = getClass().getName() + " " + s;
		return (info);
	}
	
	protected void logInfo() {
	}

	public boolean contains(float pX, float pY) {
		// Both edges are inclusive: a view at x 0 that is 100 wide accepts x 100.
		return ((pX >= mX)
			 && (pX <= (mX + mWidth))
			 && (pY >= mY)
			 && (pY <= (mY + mHeight)));
	}

	/**
	 * Depth-first in child order, checking this view first, and returns the first match or null.
	 */
	public GTView findViewByName(String inName) {
		GTView view = this;
		if (!mName.equals(inName)) {
			view = null;
			if (children != null) {
				for (int i = 0 ; i < children.size() ; i++) {
					GTView child = children.get(i);
					GTView f = child.findViewByName(inName);
					if (f != null) {
						view = f;
						break;
					}
				}
			}
		}
		return view;
	}
	
	/**
	 * Recurses into the whole subtree; the base class releases nothing of its own.
	 */
	public void cleanup() {
		if (children != null) {
			for (int i = 0 ; i < children.size() ; i++) {
				GTView child = children.get(i);
				child.cleanup();
			}
		}
	}
	
}
