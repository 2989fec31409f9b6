/*
 * Gathers facts about the display and hardware once, at construction, into public fields that
 * other toolkit classes read. These cover a landscape-normalised resolution, whether orientation
 * sensing is possible and with which sensor type, the density, the build identity, and a set of
 * per-device flags. The flags and some resolution changes come from comparing the build
 * manufacturer and model against fixed strings. getScreenOrientation, by contrast, queries the
 * display on each call, so it follows the current rotation rather than the stored values.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

public class GTDeviceManager {

	private static final String TAG = "GTDeviceManager";
	private static final boolean D = false;
	
	public static final int DENSITY_LOW = DisplayMetrics.DENSITY_LOW;
	public static final int DENSITY_MEDIUM = DisplayMetrics.DENSITY_MEDIUM;
	public static final int DENSITY_HIGH = DisplayMetrics.DENSITY_HIGH;
	public static final int DENSITY_XHIGH = DisplayMetrics.DENSITY_XHIGH;
	
	public int xRes;
	public int yRes;
	public boolean bSupportsMotion;
	public boolean bHasAudioEffects;
	/**
	 * Holds the Sensor type constant chosen for motion input, or 0 when bSupportsMotion is false.
	 */
	public int mSensorType;
	public boolean bOutOfPhase;
	/**
	 * Set for only one device below; null otherwise.
	 */
	public String mJSONBase;
	public boolean bHasBeatsAudio;
	public int mDensityDPI;
	public boolean bJumpyDevice;
	public boolean bBadMultitouch;
	public String mManufacturer;
	public String mModel;
	public String mProduct;
	
	private WindowManager mWindowManager;
	private Context mContext;
	
	public GTDeviceManager(Context c) {
		mContext = c;
		
		mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
				
		// Stored as landscape whatever the current rotation: a 480x800 portrait display gives xRes
		// 800 and yRes 480.
		xRes = Math.max(displayWidth, displayHeight);
		yRes = Math.min(displayWidth, displayHeight);
		
		bSupportsMotion = false;
		bHasAudioEffects = false;
		mSensorType = 0;
		
		SensorManager sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensorList.size() > 0)
		{
			mSensorType = Sensor.TYPE_ORIENTATION;
			bSupportsMotion = true;
		}
		
		// Fallback used only when no orientation sensor was found; it needs both an accelerometer
		// and a magnetic field sensor.
		if (bSupportsMotion == false &&
			sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0 &&
			sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0)
		{
			mSensorType = Sensor.TYPE_ACCELEROMETER;
			bSupportsMotion = true;
		}
		
		try {
			// The returned value is discarded; a missing setting only prints its stack trace.
			Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);   
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
        
		bOutOfPhase = false;
		mJSONBase = null;
		
		//has this device been identified as a jumpy device
		bJumpyDevice = false;
		bBadMultitouch = false;
		
        DisplayMetrics dm = new DisplayMetrics ();
        display.getMetrics(dm);
        mDensityDPI = dm.densityDpi;
          
        mManufacturer = Build.MANUFACTURER;
        mModel = Build.MODEL;
        mProduct = Build.PRODUCT;
        
        // Both identity strings being "unknown" also sets bOutOfPhase.
        if (Build.MANUFACTURER.equals("unknown") && Build.MODEL.equals("unknown"))
        	bOutOfPhase = true;
        
        // Models are matched exactly and only under the manufacturer check below; every entry in
        // the second list is also in the first, so any device flagged for that audio is also out
        // of phase.
        String[] outOfPhaseDevices = { "HTC6435LVW", "HTC6500LVW", "HTC6600LVW", "HTCONE", "ADR6400L", "ADR6350", "PG86100", "HTC Wildfire S A510e", "HTC6500LVWDEV",  "HTC6500LVWBLU", "HTC6500LVWRED", "HTC6500LRA" };		
        String[] beatsAudioDevices = { "HTC6435LVW", "HTC6500LVW", "HTC6600LVW", "HTCONE", "HTC6500LVWDEV",  "HTC6500LVWBLU", "HTC6500LVWRED", "HTC6500LRA" };
        if (Build.MANUFACTURER.equals("HTC"))
        {
        	if (Arrays.asList(outOfPhaseDevices).contains(Build.MODEL))
    			bOutOfPhase = true;
        	
        	if (Arrays.asList(beatsAudioDevices).contains(Build.MODEL))
        		bHasBeatsAudio = true;
        }
        
        if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) {
        	bOutOfPhase = true;
        	// This device gets a fixed yRes and a JSON base name, replacing the measured height.
        	yRes = 580;
        	mJSONBase = "fire";
        }  
        
        // offset for 1280x800 screens that are not xhigh density
        if (xRes == 1280 && yRes == 800 && mDensityDPI != DENSITY_XHIGH)
        {
        	// Runs after the override above, so it sees the adjusted yRes; example: 1280x800 at
        	// high density becomes 1280x752.
        	yRes -= 48;
        }
        
        // The manufacturer is compared ignoring case here, unlike the exact comparisons elsewhere.
        if (Build.MANUFACTURER.equalsIgnoreCase("motorola") && !Build.MODEL.equals("Xoom"))
        	bHasAudioEffects = true;
        
        if(Build.MANUFACTURER.equals("Samsung") && Build.MODEL.equals("SCH-I510"))
        	bJumpyDevice = true;
        
        if(Build.MANUFACTURER.equals("HTC") && Build.MODEL.equals("ADR6400L"))
        	bJumpyDevice = true;
        
        if(Build.MANUFACTURER.equals("HTC") && Build.MODEL.equals("HTC Wildfire S A510e"))
        	bBadMultitouch = true;
	}
	
	/**
	 * Turns getScreenOrientation's result into a label; a value outside the four cases would leave
	 * "Unknown".
	 */
	public String getScreenOrientationAsString() {
		String orientationStr = "Unknown";
		int orientation = getScreenOrientation();
		
		switch (orientation)
		{
			case Configuration.ORIENTATION_UNDEFINED:
				orientationStr = "Undefined";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientationStr = "Landscape";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				orientationStr = "Portrait";
				break;
			case Configuration.ORIENTATION_SQUARE:
				orientationStr = "Square";
				break;
		}
		
		return orientationStr;
	}
	
	/**
	 * Compares the live display width and height: equal sides give square, and 800x480 gives
	 * landscape.
	 */
	public int getScreenOrientation()
	{
		int orientation;
		Display display = mWindowManager.getDefaultDisplay();
		if(display.getWidth()==display.getHeight())
		{
			orientation = Configuration.ORIENTATION_SQUARE;
		} 
		else
		{
			if(display.getWidth() < display.getHeight())
			{
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}else{ 
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		
		return orientation;
	}
}
