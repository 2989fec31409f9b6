/*
 * Hosts the toolkit's engine as a full-screen activity. onCreate forces the large screen-layout
 * size and switches the window to full screen with an RGBA_8888 format and a kept-on screen. It
 * then builds the device manager, the asset manager from it, and, only when the asset manager
 * reports its assets loaded, the engine, whose surface view becomes the whole content. When the
 * content is shorter or narrower than the screen, plain dark filler views are added to the engine
 * to cover the gap. Pause, resume and destroy reach the engine only under that same loaded flag.
 */
package com.tortavio.gtuitoolkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class GTBaseActivity extends Activity implements GTUIEngine.IEngineOwner {

	private static final String TAG = "GTBaseActivity";
	private static final boolean D = false;
	
	public static final String ORIENTATION = "ORIENTATION";	
	public static final String BLOCK = "BLOCK";
	public static final String ROTATION = "ROTATION";
	
	/**
	 * Holds the window's pixel format as read before onCreate switches it to RGBA_8888.
	 */
	public int mPixelFormat;
	
	protected GTUIEngine mEngine;
	protected GTDeviceManager mDeviceManager;
	protected GTAssetManager mAssetManager;
	
	/**
	 * Height in pixels of the top filler band; stays 0 unless the asset manager asks for one.
	 */
	protected int topfillersize = 0;
	/**
	 * Width of each of the two side filler bands, half of the unused horizontal space; 0 when no
	 * side filler is needed.
	 */
	protected int sidefillersize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        Configuration config = new Configuration(getResources().getConfiguration());
        // Keeps only the long/notlong bits of screenLayout and forces the size bits to large, so
        // resources resolve as on a large screen whatever the device reports.
        config.screenLayout = (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) + Configuration.SCREENLAYOUT_SIZE_LARGE;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics()); 
        
        
        // Must run before any content view is set, because requestFeature(FEATURE_NO_TITLE) inside
        // it is only accepted before setContentView.
        requestFullscreen();        
        Window window = getWindow();
        
        mPixelFormat = window.getAttributes().format; 
        window.setFormat(android.graphics.PixelFormat.RGBA_8888);
        
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // create these as early as possible
        mDeviceManager = new GTDeviceManager(this);
        // The asset manager is given the device manager, so the device manager has to be built
        // first.
        mAssetManager = new GTAssetManager(this, mDeviceManager);
        
        
        // Without loaded assets no engine or content view is created, so every later lifecycle
        // method checks this flag before touching mEngine.
        if (mAssetManager.bAssetsLoaded)
        {
	        mEngine = new GTUIEngine(this, mAssetManager, mDeviceManager.xRes, mDeviceManager.yRes);
	        setContentView(mEngine.surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	        
	        // fill in the filler areas
	        if (mAssetManager.needsTopFiller())
	        {
	        	// Example: a yResolution of 800 with a content height of 752 gives a 48-pixel band
	        	// at the top.
	        	topfillersize = mAssetManager.yResolution - mAssetManager.getContentHeight();	        	
	        	GTView filler = new GTView(this, 0, 0, mAssetManager.xResolution, topfillersize);
	        	filler.setBackgroundColor(filler.getColorForString("#313234"));
	        	mEngine.addChild(filler);
	        }
	        
	        if (mAssetManager.needsSideFiller())
	        {
	        	// The gap is split evenly: an xResolution of 1280 with a content width of 1200
	        	// gives two 40-pixel bands, one at x 0 and one at x 1240.
	        	sidefillersize = (mAssetManager.xResolution - mAssetManager.getContentWidth()) / 2;
	        	
	        	GTView filler = new GTView(this, 0, 0, sidefillersize, mAssetManager.yResolution);
	        	filler.setBackgroundColor(filler.getColorForString("#313234"));
	        	mEngine.addChild(filler);
	        	
	        	GTView filler2 = new GTView(this, mAssetManager.xResolution - sidefillersize, 0, sidefillersize, mAssetManager.yResolution);
	        	filler2.setBackgroundColor(filler2.getColorForString("#313234"));
	        	mEngine.addChild(filler2);
	        }
        }
	}
	
	@Override
	protected void onPause() {
		// The engine is paused before the superclass call here and resumed after it in onResume.
		if (mAssetManager.bAssetsLoaded)
			mEngine.pause();
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAssetManager.bAssetsLoaded)
			mEngine.resume();
	}
	
	@Override
	protected void onDestroy() {
		// The engine is torn down first, then the asset manager; the device manager only has its
		// reference dropped.
		if (mAssetManager.bAssetsLoaded)
		{
			mEngine.cleanup();
			mEngine = null;
			mDeviceManager = null;
			mAssetManager.cleanup();
			mAssetManager = null;
		}
		
		super.onDestroy();
	}	
	
	/**
	 * Sets FLAG_FULLSCREEN through the window attributes, lets layout extend past the screen
	 * decorations, clears any forced non-fullscreen flag and removes the title bar.
	 */
	private void requestFullscreen() {		
	    Window window = getWindow();
		
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;		
		getWindow().setAttributes(attrs);		
		
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    window.requestFeature(Window.FEATURE_NO_TITLE);
	}
		
	private void getScreenSize() {
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
	}
	
	/**
	 * Returns the manifest version name, or an empty string if the package info cannot be found.
	 */
	public String getVersionName() {
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}
	
	public GTDeviceManager getDeviceManager() {
		return mDeviceManager;
	}
	
	public GTAssetManager getAssetManager() {
		return mAssetManager;
	}

	/**
	 * Serves GTUIEngine.IEngineOwner; returns null before onCreate, when assets were not loaded,
	 * and after onDestroy.
	 */
	@Override
	public GTUIEngine getEngine() {
		return mEngine;
	}
	
}
