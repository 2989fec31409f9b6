/*
 * Picks a screen layout from the assets and serves what is built from it: view descriptions,
 * localized strings and bitmaps. The constructor reads every layout header in the en folder into
 * Config entries and chooses the best fit for the device. It then loads the layout for the device
 * language, optional Base and English fallbacks, the string table and the scale factors. Those
 * scale factors are static, so getInt and the scale getters reflect the most recently loaded
 * layout and read 1 before any layout has loaded. Loaded bitmaps are kept in a list so cleanup can
 * recycle them together.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GTAssetManager
{
	//-----------
	//	debug
	private static final boolean D = false;		

	private static final String TAG = "GTAssetManager";
	//-----------
	
	public boolean bAssetsLoaded = false;

	/**
	 * Shared by all instances and read through static getters; the constructor resets them each
	 * time a layout loads.
	 */
	private static float mImageScale = 1.0f;
	private static float mIntScale = 1.0f;
	private static float m9PatchScale = 1.0f;
	/**
	 * Folder prefix for plain image names, ending with '/': the chosen config's resString by
	 * default, or the layout's AssetPath value.
	 */
	private String mAssetPath;
	
	private GTDeviceManager mDeviceManager;
	/**
	 * Every bitmap handed out or created here, including null entries for failed loads; cleanup
	 * recycles them and then sets this to null.
	 */
	private ArrayList<Bitmap> bitmaps;
	private Context mContext;
	public Config mConfig;
	private ArrayList<Config> configs;
	public int xResolution;
	public int yResolution;
	/**
	 * Width used to match configs: xRes is capped at 1280 except for the listed width and density
	 * pairs, so 2560 becomes 1280 while 1920 at 480 dpi stays 1920.
	 */
	public int resolution;
	private String mJSONPath;
	public String mLanguage;
	/**
	 * views is the chosen layout, base the layout it names under Base, english the English layout
	 * used as a last fallback for other languages, and strings the string table.
	 */
	private JSONObject views;
	private JSONObject base;
	private String mBaseName;
	private JSONObject english;
	private JSONObject strings;
	
	public GTAssetManager( Context inContext, GTDeviceManager deviceManager)
	{
		mContext = inContext;
		
		mDeviceManager = deviceManager;
		
		xResolution = deviceManager.xRes;
		yResolution = deviceManager.yRes;
		
		resolution = deviceManager.xRes;
		
		// constrain this to a known resolution, except for a few specific resolution/density combinations
		if( resolution > 1280 && !(resolution == 1920  && deviceManager.mDensityDPI == 480) && !(resolution == 1920 && deviceManager.mDensityDPI == 240) && !(resolution == 1794  && deviceManager.mDensityDPI == 480) ) 
		{
			resolution = 1280;
		}
		
		if( resolution == 1184 )
		{
			resolution = 1196;
		}
		
		configs = new ArrayList<Config>();

		AssetManager aMan = inContext.getAssets();
		String[] files = null;
		
		try 
		{
			files = aMan.list("en");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Every file in the en folder is read as a layout header; a file that cannot be read, or
		// lacks contentsize with width, height and reqdensity, is skipped and adds no Config.
		for( String file : files )
		{
			try 
			{
				InputStream is = mContext.getAssets().open("en" + "/"+file);
				byte[] buffer = new byte[is.available()];
				
				new DataInputStream(is).readFully(buffer);

				String jsontext = new String(buffer);
				is.close();
				
				JSONObject json = new JSONObject(jsontext);
				
				int contentWidth, contentHeight, reqdensity;
				JSONObject contentsize = json.getJSONObject("contentsize");
				
				contentWidth = contentsize.getInt("width");
				contentHeight = contentsize.getInt("height");
				
				reqdensity = contentsize.getInt("reqdensity");
				
				Config config = new Config( file, contentWidth, contentHeight, reqdensity );
				
				configs.add( config );
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
	
		// find the best config
		Config best = findBestConfig();
		
		if( best != null )
		{
			mConfig = best;
			
			bitmaps = new ArrayList<Bitmap>();

			mLanguage = Locale.getDefault().getLanguage();
			
			if( !hasAssetsForLanguage(mLanguage))
				mLanguage = "en";
			
			String resStr = best.resString;
			mAssetPath = resStr + "/";
			
			// The device manager's mJSONBase, when set, names the layout file in place of the
			// config's resString.
			if (deviceManager.mJSONBase!=null)
				mJSONPath = mLanguage + "/" +deviceManager.mJSONBase+".json";
			else
				mJSONPath = mLanguage + "/" + resStr + ".json";
			
			try 
			{
				InputStream is = mContext.getAssets().open(mJSONPath);
				byte[] buffer = new byte[is.available()];
				
				new DataInputStream(is).readFully(buffer);

				String jsontext = new String(buffer);
				is.close();
				
				views = new JSONObject(jsontext);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// Without a readable layout file the constructor returns early, leaving
				// bAssetsLoaded false.
				return;
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				return;
			}
			
			// Each layout sets the shared scales anew; a layout without them gets 1.
			mImageScale = 1.0f;
			mIntScale = 1.0f;
			
			if( views.has("AssetPath") )
			{
				try {
					mAssetPath = views.getString("AssetPath") + "/";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if( views.has("ImageScale") )
			{
				try {
					mImageScale = (float) views.getDouble("ImageScale");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if( views.has("IntScale") )
			{
				try {
					mIntScale = (float) views.getDouble("IntScale");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The nine-patch scale defaults to the image scale, so a layout that gives only
			// ImageScale scales both kinds of image alike.
			m9PatchScale = mImageScale;
			if( views.has("9PatchScale") )
			{
				try {
					m9PatchScale = (float) views.getDouble("9PatchScale");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Base names another layout in the same language folder; getViewDescription searches
			// it after this layout.
			if( views.has("Base") )
			{
				try {
					mBaseName = views.getString("Base");
					
					String baseJsonPath = mLanguage + "/" + mBaseName + ".json";
					
					InputStream is = mContext.getAssets().open(baseJsonPath);
					byte[] buffer = new byte[is.available()];
					
					new DataInputStream(is).readFully(buffer);

					String jsontext = new String(buffer);
					is.close();
					
					base = new JSONObject(jsontext);
				} 
				catch( JSONException e )
				{
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
			// For other languages the English layout is loaded as the last fallback, named by
			// mJSONBase, else by Base, else by the config's resString.
			if( !mLanguage.equals("en"))
			{
				try
				{
					String resStrEng;
					if( base != null )
					{
						resStrEng = mBaseName;
					}
					else
					{
						resStrEng = best.resString;
					}
					String path;
					if (deviceManager.mJSONBase!=null)
						path = "en/" + deviceManager.mJSONBase + ".json";
					else
						path = "en/" + resStrEng + ".json";
			
					InputStream is = mContext.getAssets().open(path);
					byte[] buffer = new byte[is.available()];
				
					new DataInputStream(is).readFully(buffer);

					String jsontext = new String(buffer);
					is.close();
				
					english = new JSONObject(jsontext);
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			// read string table; a language folder without one uses the English table
			try 
			{
				String stringsLanguage = Arrays.asList(aMan.list(mLanguage)).contains("strings.json") ? mLanguage : "en";
				InputStream is = mContext.getAssets().open(stringsLanguage + "/strings.json");
				byte[] buffer = new byte[is.available()];
			
				new DataInputStream(is).readFully(buffer);

				String jsontext = new String(buffer);
				is.close();
				strings = new JSONObject(jsontext);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch( JSONException e)
			{
				e.printStackTrace();
			}
			
			// Set only when a config matched and its layout was read; the Base, English and string
			// files may still have failed to load.
			bAssetsLoaded = true;
		}
	}
	
	/**
	 * Keeps configs that fit within resolution by yResolution and whose reqDensity equals the
	 * device density or is 0, and takes any that is wider or taller than the best so far. At 1280
	 * by 800, a 1024x768 entry followed by a 1280x720 entry ends with 1280x720, because 1280 beats
	 * 1024. When each of two entries wins on a different side, the later one wins. Returns null
	 * when nothing fits.
	 */
	private Config findBestConfig()
	{
		Config best = null;
		int contentWidth = 0;
		int contentHeight = 0;
		
		for( Config config : configs )
		{
			// choose one
			if( config.contentWidth <= resolution && config.contentHeight <= yResolution )
			{
				if( config.reqDensity == mDeviceManager.mDensityDPI || config.reqDensity == 0 )
				{
					if( config.contentWidth > contentWidth || config.contentHeight > contentHeight )
					{
						contentWidth = config.contentWidth;
						contentHeight = config.contentHeight;
						best = config;
					}
				}
			}
		}
	
		return best;
	}
	
	public int getContentWidth()
	{
		return mConfig.contentWidth;
	}
	
	public int getContentHeight()
	{
		return mConfig.contentHeight;
	}
	
	/**
	 * True when the chosen layout's height differs from the screen's, e.g. a 720-high layout on an
	 * 800-high screen.
	 */
	public boolean needsTopFiller()
	{
		if( mConfig.contentHeight != yResolution )
			return true;
		
		return false;
	}
	
	/**
	 * Compares with the real screen width, not the capped resolution, so a 1280-wide layout on a
	 * 2560-wide screen needs side filler.
	 */
	public boolean needsSideFiller()
	{
		if( mConfig.contentWidth != xResolution )
			return true;
		
		return false;
	}
	
	public boolean isEnglish()
	{
		return mLanguage.equals("en");
	}
	
	public void trackBitmap( Bitmap bitmap )
	{
		bitmaps.add(bitmap);
	}
	
	/**
	 * A bitmap can be listed twice, since scaleBitmap adds its result and loadBitmap adds it
	 * again; the isRecycled check skips the second copy. Once the list is null, loadBitmap,
	 * loadNinePatch and trackBitmap can no longer be called.
	 */
	public void cleanup()
	{
		
		int numBitmaps = bitmaps.size();
		
		for( int i = 0; i < numBitmaps; i++ )
		{
			Bitmap aBitmap = bitmaps.get(i); 
			
			if( aBitmap != null && !aBitmap.isRecycled() )
				aBitmap.recycle();
		}
		
		bitmaps = null;
		
		configs = null;
		
		System.gc();
	}
	
	/**
	 * A missing or empty folder lists no files and reports false.
	 */
	private boolean hasAssetsForLanguage( String language )
	{
		boolean bHave = false;
		AssetManager am = mContext.getAssets();
		
		try 
		{
			String[] files = am.list(language);
			
			if( files.length > 0 )
				bHave = true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return bHave;
	}

	private String[] getNames(JSONObject jo)
	{
	    int length = jo.length();
	
	    if (length == 0)
	    	return null;
	    
	    Iterator iterator = jo.keys();
	    String[] names = new String[length];
	    
	    
	    int i = 0;
	    
	    while (iterator.hasNext())
	    {
	       names[i] = (String)iterator.next();
	       i += 1;
	    }
	    return names;
	}

	/**
	 * Reads an int from a description and multiplies it by the layout's IntScale, truncating
	 * toward zero; -1 and -2 pass through unchanged. With IntScale 1.5, 10 becomes 15 and 7
	 * becomes 10.
	 */
	public static int getInt(JSONObject obj, String key) throws JSONException
	{
		int value = obj.getInt(key);
		
		if( mIntScale != 1.0f && ( value != -1 && value != -2 ) )
		{
			value = (int) (mIntScale * value);
		}
		
		return value;
	}
	
	public static boolean isIntScaling()
	{
		return (mIntScale != 1.0f);
	}
	
	public static float getIntScale()
	{
		return mIntScale;
	}
	
	public static float getIntScaleReverse()
	{
		return 1.0f/mIntScale;
	}
	
	
	public static float getImageScale()
	{
		return mImageScale;
	}
	
	public static float get9PatchScale()
	{
		return m9PatchScale;
	}
	
	/**
	 * Searches this layout, then the Base layout, then the English layout; returns null when none
	 * has the name, because the English lookup throws on a missing key and the exception is caught
	 * here.
	 */
	public JSONObject getViewDescription( String viewname )
	{
		JSONObject desc = null;
		
		try 
		{
			if( views.has(viewname) )
			{
				desc = views.getJSONObject(viewname);
			}
			else if( base != null && base.has(viewname) )
			{
				desc = base.getJSONObject(viewname);
			}
			else if( english != null )
			{
				desc = english.getJSONObject(viewname);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return desc;
	}
	
	/**
	 * Returns null when the string table has no such key.
	 */
	public String getString( String key )
	{
		String s = null;
		
		if( strings.has(key) )
		{
			try {
				s = strings.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return s;
	}

	/**
	 * A path containing '/' is used as given; otherwise nine-patch names come from base/ and other
	 * names from mAssetPath, so btn.9.png gives base/btn.9.png and icon.png with asset path
	 * layout/ gives layout/icon.png.
	 */
	private String getBitmapPath(String path)
	{
		String rPath;
		
		if( path.contains("/"))
		{
			rPath = path;
		}
		else
		{
			if (isNinePatch(path))
			{
				rPath = "base/" + path;
			}
			else
				rPath = mAssetPath + path;
		}
		
		return rPath;
	}
	
	
	private Bitmap getCachedBitmap( String path )
	{
		Bitmap bitmap = null;
		
		return bitmap;
	}
	
	private void writeBitmapToCache( Bitmap bitmap, String path )
	{
	}
	
	/**
	 * Decoding with inScaled false and zero densities keeps the file's pixel size, so mImageScale
	 * alone decides the final size; the result is null if the file cannot be opened or decoded.
	 */
	private Bitmap loadBitmapFromAssets( String path )
	{
		Bitmap bitmap = null;
		
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScaled = false;
		decodeOptions.inDensity = 0;
		decodeOptions.inTargetDensity = 0;
		
		InputStream in = null;
		
		try
		{
			in = mContext.getAssets().open(getBitmapPath(path));
			
			bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
	
		} catch (IOException e)
		{
			Log.e("Don", "Failed loading Bitmap in loadBitmap. Path: " + path, e);
		}
		finally
		{
			// close the inputstream
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Bitmap result = null;
		
		// The scaled copy is tracked by scaleBitmap; the unscaled source is recycled here. A
		// bitmap that failed to load stays null.
		if( mImageScale != 1.0f && bitmap != null )
		{
			result = scaleBitmap( bitmap );
			
			bitmap.recycle(); bitmap = null;
			
			System.gc();
			
			writeBitmapToCache( result, path );
		}
		else
		{
			result = bitmap;
		}
		
		return result;
	}
	
	/**
	 * Every result, even null, is added to the tracked list so that cleanup recycles it.
	 */
	public Bitmap loadBitmap( String path )
	{
		Bitmap bitmap = null;

		// scale image?
		if( mImageScale != 1.0f )
		{
			bitmap = getCachedBitmap(path);
		}
		
		if( bitmap == null )
		{
			// load it (and scale it, if necessary) from assets		
			bitmap = loadBitmapFromAssets(path);
		}
		
		bitmaps.add(bitmap);
		
		return bitmap;
	}
	
	public boolean isNinePatch( String path )
	{
		return path.contains(".9.png");
	}
	
	/**
	 * Decodes at pixel size and wraps the bitmap in a NinePatchDrawable only when it carries a
	 * valid nine-patch chunk; otherwise it returns null, though the bitmap is still tracked for
	 * cleanup.
	 */
	public NinePatchDrawable loadNinePatch( String path )
	{
		NinePatchDrawable drawable = null;
		Bitmap bitmap = null;
		
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScaled = false;
		decodeOptions.inDensity = 0;
		decodeOptions.inTargetDensity = 0;
		
		InputStream in = null;
		try
		{
			in = mContext.getAssets().open(getBitmapPath(path));
			
			bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
	
			// A bitmap that failed to decode, or has no valid chunk, gives no drawable.
			byte[] chunk = ( bitmap != null ) ? bitmap.getNinePatchChunk() : null;
			
			if( chunk != null && NinePatch.isNinePatchChunk(chunk) )
				drawable = new NinePatchDrawable( bitmap, chunk, new Rect(), null );
		
		} 
		catch (IOException e)
		{
			Log.e("Don", "Failed loading Bitmap in loadBitmap. Path: " + path, e);
		}
		finally
		{
			// close the inputstream
			try {
				if (in != null)
					in.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		bitmaps.add(bitmap);
		
		return drawable;
	}
	
	/**
	 * Scales both sides by mImageScale with filtering, so 200x100 at 1.5 becomes 300x150, and
	 * tracks the new bitmap; the source is left to the caller.
	 */
	private Bitmap scaleBitmap( Bitmap source )
	{
		final int width = source.getWidth();
		final int height = source.getHeight();

		// createa a matrix for the manipulation
		Matrix matrix = new Matrix();
		
		// resize the bit map
		matrix.postScale(mImageScale, mImageScale);
  
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
		
		bitmaps.add(resizedBitmap);
		
		return resizedBitmap;
	}
	
	private Bitmap decodeFile(File f)
	{
		Bitmap b = null;
		
		int IMAGE_MAX_SIZE = 512; //dictates size of the pictures that we're requesting
		
		try 
		{
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
	
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
	
			int scale = 1;
			
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
			{
			    scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
	
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		}
		catch (IOException e)
		{
		}
	
		return b;
	}

	/**
	 * One layout header from the en folder. resString is the file name without its last extension,
	 * so layout.json gives layout, and it names the asset folder and layout file for this config.
	 * The name must contain a '.'.
	 */
	public class Config
	{
		public String filename;
		public String resString;
		public int contentWidth;
		public int contentHeight;
		public int reqDensity;
		
		public Config( String _filename, int width, int height, int reqdensity )
		{
			filename = _filename;
			contentWidth = width;
			contentHeight = height;
			reqDensity = reqdensity;
			
			resString = filename.substring(0, filename.lastIndexOf('.'));
		}
	}
}
