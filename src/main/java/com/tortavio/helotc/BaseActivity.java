/*
 * Runs the flight-control screen. In onCreate it builds the settings, throttle, center and
 * joystick panels from the asset manager's JSON view descriptions, places them on mEngine, and
 * wires their listeners so that throttle, yaw, pitch, trim, action and autoland input goes to a
 * HeloAudioGenerator. When motion control is on, tilt readings from the device sensors replace the
 * joystick for yaw and pitch. User settings are kept in fields that mirror SharedPreferences, and
 * each setter writes all of them back. onResume starts the sensors, the headset receiver and a
 * volume-holding thread, and onPause stops them. Popups are chained through onPopupDismissed:
 * first-run selectors, the preflight view, the movie selector and the headset device view.
 */
package com.tortavio.helotc;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTBaseActivity;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns every popup it presents, so dismissals come back to onPopupDismissed. It also
 * receives the tilt sensor readings, and it listens for the end of the joystick's return slide
 * through transformDone.
 */
public class BaseActivity extends GTBaseActivity implements GTPopup.IPopupOwner, SensorEventListener, GTViewTransformer.IViewTransformListener
{
	// constants
	private static final String TAG = "BaseActivity";
	private static final boolean D = false;

	private static final boolean bFlurry = false;
	
	private static final float PI = 3.1415926535897932385f;
	private static final float kAccelFilterFactor = 0.33f;

    /**
     * Tilt angles in degrees are clamped to these bounds before mapping. Roll from -30 to 30 maps
     * onto yaw -1 to 1, and pitch from 0 to 45 maps onto 1 to -1, so tilting past a limit changes
     * nothing further.
     */
    private static final float kMaxRollDegrees = 30.0f;
    private static final float kMinRollDegrees = -30.0f;
    private static final float kMaxPitchDegrees = 45.0f;
    private static final float kMinPitchDegrees = 0.0f;

    /**
     * Passed to every GTViewMoveTransformer that slides panels off and on screen around the
     * settings panel.
     */
    private static final float kAnimDuration = 0.5f;
    
    /**
     * A single static scheduler thread shared by all instances of the activity. Its only job here
     * is to delay the expert-mode suggestion and then hand the check back to the UI thread.
     */
    private static final ScheduledExecutorService worker = 
    	    Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Compared with the accumulated throttleTime. 60 * 20 * 1000 = 1,200,000 ms, so the expert
     * suggestion needs more than that much total non-zero throttle time.
     */
    private static final long kBeginnerTime = 60 * 20 * 1000; // 20 minutes
    
	/**
	 * Created in onCreate only on the fully loaded path, so it stays null behind the unsupported
	 * and bad-multitouch screens. onDestroy clears it.
	 */
	public HeloAudioGenerator mAudioGenerator;
	private SensorManager mSensorManager;
	/**
	 * Only one sensor set is fetched, chosen by mDeviceManager.mSensorType: either the orientation
	 * sensor alone, or the accelerometer plus the magnetic field sensor. The unused ones stay
	 * null, and registerSensorListeners skips null sensors.
	 */
	private Sensor mOrientationSensor;
	private Sensor mAccelerometerSensor;
	private Sensor mMagneticSensor;

    private float accelX;
    private float accelY;

	/**
	 * Latest raw accelerometer and magnetic readings, which getRotationMatrix combines. The
	 * 16-element matrices are the 4x4 form that call accepts. mOrientation receives azimuth, pitch
	 * and roll in radians.
	 */
	float mGravs[] = new float[3];
	float mGeoMags[] = new float[3];
	float mRotationM[] = new float[16];
	float mInclinationM[] = new float[16];
    float mOrientation[] = new float[3];

    /**
     * Whether the throttle was non-zero at the last updateThrottleActivity call, and the
     * wall-clock millisecond at which it became non-zero. Together they measure each powered
     * stretch.
     */
    private boolean bThrottleActive;
    private long throttleStartTime;
        
    /**
     * Wired headset state. It is refreshed in onResume, on some popup dismissals and by the
     * headset receiver; a false value brings up the device view.
     */
    public boolean bPluggedIn;
    
 	/**
 	 * These fields mirror stored preference keys. readPreferences loads them, and writePreferences
 	 * saves all of them together after any single change.
 	 */
 	private boolean bThrottleOnRight = false;
 	private boolean bInvertPitch = false;
 	private int channel = 0;
 	/**
 	 * The channel at the moment the settings panel opened. OnDoneButtonTouched compares it with
 	 * channel to decide whether the power cycle view is needed.
 	 */
 	private int beforeChannel;
 	private boolean bMotionControl = false;
 	private boolean bExpertMode = false;
 	private boolean bPreFlightShown = false;
 	private boolean bProductSelectorShown = false;
 	/**
 	 * Total milliseconds the throttle has been non-zero, summed across sessions and persisted as
 	 * ThrottleTime.
 	 */
 	private long throttleTime = 0;
 	private boolean bSuggestedExpert = false;
 	/**
 	 * True while a delayed expert suggestion is pending, so another throttle release during the
 	 * 2-second wait cannot schedule a second one.
 	 */
 	private boolean bWillSuggestExpert;
 	private int rcProductType = 0;
 	private boolean bLoaded;
 	private boolean bShowingMovie;
 	private boolean bLockScreenOrientation;
 	/**
 	 * A Configuration.ORIENTATION_* value and a Surface.ROTATION_* value captured when locking was
 	 * last toggled. lockOrientation turns them back into a requested orientation.
 	 */
 	private int lockedOrientation;
 	private int lockedRotation;
 	/**
 	 * The Android release string recorded when the preflight view was marked shown.
 	 * readPreferences compares it with the running release.
 	 */
 	private String osVersionWhenPreFlightNeverAgainChosen;
 	
 	// volume stuff
 	private int mMaxVolume;
 	/**
 	 * A new thread replaces this one on each onResume, and onPause stops it. setProductType writes
 	 * its target directly, so it relies on onResume having run first.
 	 */
 	private VolumeThread mVolumeThread;

 	// gui stuff
 	private ThrottleControl throttle;
 	/**
 	 * The four main panels are created in onCreate, then cleaned up and set to null in onDestroy.
 	 */
 	private CenterPanel center;
 	private JoystickControl joystick;
 	private SettingsPanel settings;
 	private PreflightView preflightView;
 	/**
 	 * bShowingPreflight, bShowingHelp and bShowingMovie hold back showDeviceView while those
 	 * screens are up.
 	 */
 	private boolean bShowingPreflight;
 	/**
 	 * Created in onCreate, registered in onResume and unregistered in onPause.
 	 */
 	private HeadphoneBroadcastReceiver mReceiver;
 	private DeviceView deviceView;
 	private boolean bShowingHelp;
 	private MovieSelectorView movieSelectorView;
 	private SharedPreferences preferences;
 	
 	/**
 	 * The last clamped angles, in degrees, that were sent to the generator. On jumpy devices new
 	 * readings are measured against these.
 	 */
 	private float mLastPitch;
 	private float mLastRoll;

 	/**
 	 * Writes to logcat only when D is true; callers still build the message string either way.
 	 */
 	private void log( String message )
 	{
 		if( D )
 		{
 			Log.d(TAG, message);
 		}
 	}
 	
 	private void log( String tag, String message )
 	{
 		if( D )
 		{
 			Log.d(tag, message);
 		}
 	}
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        log( "State", "onCreate()" );
        log( "State", "bLoaded = " + bLoaded );
        bLoaded = true;
        
        // Defaults from R.xml.preferences are applied before reading, so every key read below has
        // a value. Passing false applies them only if defaults have not been set before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

    	if( !mDeviceManager.bSupportsMotion )
    	{
         	bMotionControl = false;
       	}
        
        // Must run before updateOrientationConfiguration, which needs the lock flag and saved
        // orientation. It must also run before calculateMaxVolume and the generator are set up,
        // because they take rcProductType and channel.
        readPreferences();
        
        updateOrientationConfiguration();
                
        // On devices flagged with bad multitouch only a message is shown. bAssetsLoaded is forced
        // false so that onPause, onResume and onDestroy skip every control-related step.
        if( mDeviceManager.bBadMultitouch )
        {
        	mAssetManager.bAssetsLoaded = false;
        	setContentView(R.layout.genericactivity);
        	
        	TextView generic = (TextView)findViewById( R.id.generic );
        	generic.setText( R.string.bad_multitouch );
        	return;
        }
        else if( !mAssetManager.bAssetsLoaded )
        {
	       	// When assets could not be loaded, an info screen shows manufacturer, model, product
	       	// and resolution. The method returns before any panel, sensor or generator exists.
	       	setContentView(R.layout.unsupported);
        	TextView manufacturer = (TextView)findViewById( R.id.manufacturer );
        	manufacturer.setText( Build.MANUFACTURER );

        	TextView model = (TextView)findViewById( R.id.model );
        	model.setText( Build.MODEL );
              	
        	TextView product = (TextView)findViewById( R.id.product );
        	product.setText( Build.PRODUCT );

        	TextView resolution = (TextView)findViewById( R.id.resolution );
        	resolution.setText( mDeviceManager.xRes + " x " + mDeviceManager.yRes );
        	
    		Button emailButton = (Button)findViewById(R.id.email_button);
    		emailButton.setOnClickListener(new Button.OnClickListener() {

    		    // Builds a plain-text report of the device details plus the app and Android
    		    // versions, then opens a chooser for sending it. With no mail client installed,
    		    // startActivity throws ActivityNotFoundException and a toast is shown instead.
    		    public void onClick(View v) 
    		    {
    		    	String funfact = getString( R.string.unsupported );
    		    	String body = "HeloTC for Android says...\n\n" + funfact + "\n\n" + getString( R.string.manufacturer ) + Build.MANUFACTURER + "\n";
    	        	body += getString( R.string.model ) + Build.MODEL + "\n";
    	        	body += getString( R.string.product ) + Build.PRODUCT + "\n";
    	        	body += "HeloTC Version: " + getVersionName() + "\n";
    	        	body += "Android Version: " + Build.VERSION.RELEASE + "\n";
    	        	body += getString( R.string.resolution ) + mDeviceManager.xRes + " x " + mDeviceManager.yRes + "\n";
    	        	body += "Screen Density: " + mDeviceManager.mDensityDPI + "\n";
                    Intent i = new Intent(Intent.ACTION_SEND);  
                    i.setType("message/rfc822") ;
                    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "HeloTC for Android - Unsupported device");
                    i.putExtra(Intent.EXTRA_TEXT   , body);
                    try {  
                        startActivity(Intent.createChooser(i, "Send mail..."));  
                    } catch (ActivityNotFoundException ex) {  
                        Toast.makeText(BaseActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();  
                    }
    		    }
    		});
        	return;
        }

        // Computed here so that onResume can push mMaxVolume to the music stream and to the volume
        // thread.
        calculateMaxVolume( rcProductType );
        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        // Get the sensors used by this device's sensor type
        if( mDeviceManager.mSensorType == Sensor.TYPE_ORIENTATION )
        {
        	mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
        else if( mDeviceManager.mSensorType == Sensor.TYPE_ACCELEROMETER )
        {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        
    	// Takes the channel and product type just read from preferences.
    	mAudioGenerator = new HeloAudioGenerator(this, mDeviceManager, channel, rcProductType);

    	JSONObject desc;
    	// Each description's x and y are overridden only when a filler size is non-zero. For the
    	// settings and throttle panels the sizes are multiplied by getIntScaleReverse(). A
    	// JSONException only prints a stack trace, so construction continues with whatever the
    	// description holds.
    	desc = mAssetManager.getViewDescription( "SettingsPanel" );
    	if( topfillersize != 0 )
    	{
    		try 
    		{
				desc.put( "y", topfillersize * GTAssetManager.getIntScaleReverse() );
			}
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}
    	if( sidefillersize != 0 )
    	{
    		try 
    		{
				desc.put( "x", sidefillersize * GTAssetManager.getIntScaleReverse() );
			}
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}
    	try 
    	{
			settings = new SettingsPanel( this, desc );
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}

    	desc = mAssetManager.getViewDescription( "ThrottleControl" );
    	if( topfillersize != 0 )
    	{
    		try 
    		{
				desc.put( "y", topfillersize * GTAssetManager.getIntScaleReverse() );
			}
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}
    	if( sidefillersize != 0 )
    	{
    		try 
    		{
				desc.put( "x", sidefillersize * GTAssetManager.getIntScaleReverse() );
			}
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}
    	try 
    	{
			// Must exist before the center and joystick descriptions are filled, because both x
			// positions use throttle.mWidth.
			throttle = new ThrottleControl( this, desc );
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}

    	mAudioGenerator.addListener( throttle );
    	throttle.setListener( new ThrottleControl.ThrottleListener()
    	{
			@Override
			public void OnThrottleChanged( float newValue, boolean bFromUser) 
			{
				// Changes not made by the user are not sent back to the generator. Every change
				// still refreshes the chevron animation and throttle timing through
				// updateThrottleActivity.
				if( bFromUser )
				{
					mAudioGenerator.setThrottle( throttle, newValue );
				}
				updateThrottleActivity();
			}
    	});
    	
    	desc = mAssetManager.getViewDescription( "CenterPanel" );
    	try 
    	{
			// Center sits right after the throttle: x = throttle.mWidth + sidefillersize, with y
			// taken from the top filler. Here the sizes are used unscaled.
			desc.put( "y", topfillersize );
			desc.put( "x", throttle.mWidth + sidefillersize );
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
    	try 
    	{
			center = new CenterPanel( this, desc );
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
    	
    	mAudioGenerator.addListener( center );
    	center.setCenterPanelListener( new CenterPanel.CenterPanelListener()
    	{
			@Override
			public void OnSettingsButtonTouched() 
			{
				settings.willBeShown();
				// Saved so that OnDoneButtonTouched can tell whether the channel changed while
				// settings were open.
				beforeChannel = channel;
				// translate the throttle, the joystick and the center panel offscreen
				int throttleLeft = bThrottleOnRight ? mDeviceManager.xRes : - throttle.mWidth;
				int joyLeft = bThrottleOnRight ? -joystick.mWidth :  mDeviceManager.xRes;
				
				GTViewMoveTransformer mvt = new GTViewMoveTransformer( throttle, throttleLeft, throttle.mBaseY, kAnimDuration );
				mEngine.registerTransformer( mvt );
				mvt = new GTViewMoveTransformer( joystick, joyLeft, joystick.mBaseY, kAnimDuration );
				mEngine.registerTransformer( mvt );
				// With the layout configuration of this file name, the center panel moves up by
				// one full screen height. Otherwise it is parked with half its height above the
				// top edge. In both cases it moves to just right of the settings panel.
				if( mAssetManager.mConfig.filename.equalsIgnoreCase( "1920T.json" ) )
				{
					mvt = new GTViewMoveTransformer( center, settings.mBaseX + settings.mWidth, center.mBaseY - mDeviceManager.yRes, kAnimDuration );
					mEngine.registerTransformer( mvt );
				}
				else
				{
					mvt = new GTViewMoveTransformer( center, settings.mBaseX + settings.mWidth, -(center.mHeight/2), kAnimDuration );
					mEngine.registerTransformer( mvt );
				}
				// A settings panel that spans the full screen height but starts lower is slid up
				// to y = 0.
				if( ( settings.mBaseY != 0 ) && ( settings.mHeight == mDeviceManager.yRes ) )
				{
					mvt = new GTViewMoveTransformer( settings, settings.mBaseX, 0, kAnimDuration );
					mEngine.registerTransformer( mvt );
				}
				if( mAssetManager.mConfig.filename.equalsIgnoreCase( "1920T.json" ) )
				{
					mvt = new GTViewMoveTransformer( settings, settings.mBaseX, mDeviceManager.yRes - settings.mHeight, kAnimDuration );
					mEngine.registerTransformer( mvt );
				}
			}

			@Override
			public void OnDoneButtonTouched() 
			{
				if( beforeChannel != channel )
				{
					showPowerCycleView();
				}
				// draw things where they should normally be
				int throttleLeft = bThrottleOnRight ? throttle.mBaseX + joystick.mWidth + center.mWidth : throttle.mBaseX;
				int centerLeft = bThrottleOnRight ? throttle.mBaseX + joystick.mWidth : throttle.mBaseX + throttle.mWidth;
				int joyLeft = bThrottleOnRight ? throttle.mBaseX : joystick.mBaseX;

				int throttleCurLeft = bThrottleOnRight ? mDeviceManager.xRes : - throttle.mWidth;
				int joyCurLeft = bThrottleOnRight ? -joystick.mWidth : mDeviceManager.xRes;
				
				// Throttle and joystick are first placed at the offscreen edges for the current
				// side, so the return slide starts there. This also covers a side change made
				// inside settings.
				throttle.setPosition( throttleCurLeft, throttle.mBaseY );
				joystick.setPosition( joyCurLeft, joystick.mBaseY );
				
				GTViewMoveTransformer mvt = new GTViewMoveTransformer( throttle, throttleLeft, throttle.mBaseY, kAnimDuration );
				mEngine.registerTransformer( mvt );
				mvt = new GTViewMoveTransformer( joystick, joyLeft, joystick.mBaseY, kAnimDuration );
				// Only the joystick's transformer gets a listener, so transformDone runs once,
				// after the joystick has landed.
				mvt.listener = BaseActivity.this;
				mEngine.registerTransformer( mvt );
				mvt = new GTViewMoveTransformer( center, centerLeft, center.mBaseY, kAnimDuration );
				mEngine.registerTransformer( mvt );
				// Settings returns to its base y only when that base is non-zero, undoing the
				// slide to the top made on opening.
				if( settings.mBaseY != 0 )
				{
					mvt = new GTViewMoveTransformer( settings, settings.mBaseX, settings.mBaseY, kAnimDuration );
					mEngine.registerTransformer( mvt );
				}
			}

			@Override
			public void OnHelpButtonTouched() 
			{
				showHelp();
			}

			@Override
			public void OnLandButtonTouched() 
			{
				FlurryAgent.logEvent("Control: Autoland"); 
				// Autoland is delegated entirely to the generator; nothing here changes the
				// throttle control.
				mAudioGenerator.beginAutoland();
			}
    	});
    	
    	desc = mAssetManager.getViewDescription( "JoystickControl" );
    	try 
    	{
			desc.put( "y", topfillersize );
			// The joystick follows the throttle and center: x = throttle.mWidth + center.mWidth +
			// sidefillersize - 1. So both of those panels must be built first.
			desc.put( "x", throttle.mWidth + center.mWidth + sidefillersize - 1 );
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
    	try 
    	{
			joystick = new JoystickControl( this, desc );
		} 
    	catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
    	
    	mAudioGenerator.addListener( joystick );
    	joystick.setJoystickControlListener( new JoystickControl.JoystickControlListener() {

			@Override
			public void OnJoystickChanged(float x, float y) 
			{
				// Joystick x drives yaw and y drives pitch, and y is negated when bInvertPitch is
				// set. Tilt input in onSensorChanged calls the same two setters.
				mAudioGenerator.setYaw( joystick, x );
				mAudioGenerator.setPitch( joystick, bInvertPitch ? -y : y );
			}

			@Override
			public void OnLedButtonTouched() 
			{
				FlurryAgent.logEvent("Control: Toggle LED"); 
				mAudioGenerator.toggleAction( 0 );
			}

			@Override
			public void OnLeftMissileButtonTouched() 
			{
				FlurryAgent.logEvent("Control: Fire Left"); 
				mAudioGenerator.toggleAction( 0 );
			}

			@Override
			public void OnRightMissileButtonTouched() 
			{
				FlurryAgent.logEvent("Control: Fire Right"); 
				mAudioGenerator.toggleAction( 1 );
			}

			@Override
			public void OnLeftTrimButtonPressed() 
			{
				FlurryAgent.logEvent("Control: Trim Left"); 
				mAudioGenerator.setLeftTrim( true );
			}

			@Override
			public void OnLeftTrimButtonReleased() 
			{
				mAudioGenerator.setLeftTrim( false );
			}

			@Override
			public void OnRightTrimButtonPressed() 
			{
				FlurryAgent.logEvent("Control: Trim Right"); 
				mAudioGenerator.setRightTrim( true );
			}

			@Override
			public void OnRightTrimButtonReleased() 
			{
				mAudioGenerator.setRightTrim( false );
			}
    		
    	});

		// The initial layout depends on bThrottleOnRight. The panels are added to mEngine, then
		// each is moved to its computed x while keeping its current y.
		int throttleLeft = bThrottleOnRight ? throttle.mBaseX + joystick.mWidth + center.mWidth : throttle.mBaseX;
		int centerLeft = bThrottleOnRight ? throttle.mBaseX + joystick.mWidth : throttle.mBaseX + throttle.mWidth;
		int joyLeft = bThrottleOnRight ? throttle.mBaseX : joystick.mBaseX;

    	mEngine.addChild( settings );
    	mEngine.addChild( throttle );
    	throttle.setPosition( throttleLeft, throttle.mY );
    	mEngine.addChild( center );
    	center.setPosition( centerLeft, center.mY );
    	mEngine.addChild( joystick );
    	joystick.setPosition( joyLeft, joystick.mY );
    	// Tells the joystick its position changed, the same call transformDone makes after the
    	// return slide.
    	joystick.joystickWasMoved();
    	
    	// The extra image view is added only when the asset resolution equals 1.
    	if( mAssetManager.resolution == 1 )
    	{
    		desc = mAssetManager.getViewDescription( "redbox" );
    		GTImageView redbox = null;
    		try 
    		{
				redbox = new GTImageView( this, desc );
			} 
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    		mEngine.addChild( redbox );
    	}
    	
    	// The product selector appears only on first launch. Its flag is persisted at once, so it
    	// does not return even if the app closes before the selector is dismissed.
    	if( !bProductSelectorShown )
    	{
    		showProductSelector();
    		bProductSelectorShown = true;
    		writePreferences();
    	}
    	
    	// Shown until setPreFlightShown(true) persists the flag. readPreferences can clear the
    	// flag again after an OS release change.
    	if( !bPreFlightShown )
    	{
    		showPreFlightView();
    	}
    	
    	// Only created here; onResume registers it.
    	mReceiver = new HeadphoneBroadcastReceiver();
    }
    
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( D )
		{
			Log.d(TAG, "keyCode = " + keyCode );
		}

		// Returning true consumes the menu key, so the base class never handles it.
		if( keyCode == KeyEvent.KEYCODE_MENU )
		{
			return true;
		}
		
		return super.onKeyDown( keyCode, event );
	}

    /**
     * Holds the music stream at mTargetVolume while the activity is in the foreground. It checks
     * once per second and resets the volume whenever it differs, so a user volume change lasts at
     * most about a second.
     */
    public class VolumeThread extends Thread
    {
    	private Context mContext;
    	public int mTargetVolume;
    	private AudioManager mAudioManager;
    	/**
    	 * Volatile so that the false written by stopRunning on the UI thread is seen by the loop.
    	 */
    	private volatile boolean bThreadRun = true;
    	private CenterPanel mCP;
    	
    	public VolumeThread( Context context, CenterPanel cp )
    	{
    		super();
    		mContext = context;
    		mTargetVolume = 0;
    		mCP = cp;
    		mAudioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );
    	}
    	
    	/**
    	 * Returns immediately. The thread finishes after its current sleep, so it can run up to
    	 * about a second longer.
    	 */
    	public void stopRunning()
    	{
    		bThreadRun = false;
    	}

    	public void run()
    	{
    		while( bThreadRun )
    		{
        		// Check volume, set if we need to
        		int currentVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        		if( currentVolume != mTargetVolume )
        		{
        			// Flags 0 request no volume UI or sound while the volume is reset.
        			mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, mTargetVolume, 0 );
        		}
        		// Check every second.
        		try
        		{
        			// Interruptions are swallowed; only stopRunning ends the loop.
        			sleep( 1000 );
        		}
        		catch( Exception e )
        		{
        			
        		}
    		}
    	}
    }
    
    /**
     * Only the joystick's return transformer sets this activity as its listener, so this runs
     * after the joystick has finished moving back.
     */
    public void transformDone( GTViewTransformer inTransformer )
    {
        // joystick finished moving, need to update some stuff
        joystick.joystickWasMoved();
    }
    
    private void showProductSelector()
    {
		JSONObject desc = mAssetManager.getViewDescription( "ProductSelector" );
		ProductSelector ps = null;
		try 
		{
			// If construction throws, ps stays null and null is what gets presented.
			ps = new ProductSelector( this, desc );
			ps.owner = this;
		} 
		catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
		mEngine.presentPopup( ps );
    }
    
    private void showPreFlightView()
    {
		JSONObject desc = mAssetManager.getViewDescription( "PreFlightView" );
		preflightView = null;		
		try 
		{
			// bShowingPreflight is set only when construction succeeds. onPopupDismissed clears
			// it.
			preflightView = new PreflightView( this, desc );
			preflightView.owner = this;
			bShowingPreflight = true;
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		mEngine.presentPopup( preflightView );
    }
    
    public void showMovieSelectorView()
    {
    	// Set before construction, so showDeviceView is held back from this point until the
    	// selector is dismissed.
    	bShowingMovie = true;
    	JSONObject desc = mAssetManager.getViewDescription( "MovieSelectorView" );
    	try 
    	{
			movieSelectorView = new MovieSelectorView( this, desc );
			movieSelectorView.owner = this;
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		mEngine.presentPopup( movieSelectorView );
    }

    private void showDeviceView()
    {
    	// Presents at most one device view, and only when help, movie and preflight are all off
    	// screen. Clearing deviceView on dismissal allows it to appear again.
    	if( !bShowingHelp && !bShowingMovie && !bShowingPreflight && ( deviceView == null ) )
    	{
	    	JSONObject desc = mAssetManager.getViewDescription( "DeviceView" );
	    	try 
	    	{
				deviceView = new DeviceView( this, desc );
				deviceView.owner = this;
			} 
	    	catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			mEngine.presentPopup( deviceView );
    	}
    }
    
	// IPopupOwner stuff
	@Override
	public void onPopupDismissed(GTPopup pop) 
	{
		// Matches the dismissed popup by reference. Dismissing the preflight view either chains to
		// the movie selector or leads to a headset check. Dismissing the movie selector always
		// leads to the check. Other popups change nothing here.
		boolean bCheckHeadset = false;
		if( pop == deviceView )
		{
			deviceView = null;
		}
		else if( pop == preflightView )
		{
			// Read before preflightView is set to null, because the choice lives on the view.
			boolean bShowMovieSelector = preflightView.bShowMovieSelector;
			preflightView = null;
			bShowingPreflight = false;
			if( bShowMovieSelector )
			{
				showMovieSelectorView();
			}
			else
			{
	        	bCheckHeadset = true;
			}
		}
		else if( pop == movieSelectorView )
		{
			bShowingMovie = false;
			movieSelectorView = null;
			bCheckHeadset = true;
		}
		
        if( bCheckHeadset )
        {
        	// The headset is polled directly here. If it is unplugged, the device view is
        	// requested; showDeviceView still refuses while another screen blocks it.
        	AudioManager audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
	        bPluggedIn = audioManager.isWiredHeadsetOn();
	        center.headphoneChanged( bPluggedIn );
	        if( !bPluggedIn )
	        {
	        	showDeviceView();
	        }       
        }
	}

	/**
	 * Reacts to headset plug changes while registered, from onResume to onPause.
	 */
	public class HeadphoneBroadcastReceiver extends BroadcastReceiver
	{
	    public void onReceive( Context context, Intent intent )
	    {
	    	// Registering for the sticky ACTION_HEADSET_PLUG delivers the last broadcast
	    	// immediately. That initial one is skipped because onResume has just read the state
	    	// from AudioManager.
	    	boolean bInitial = isInitialStickyBroadcast();
	    	if( !bInitial && intent.getAction().equalsIgnoreCase( Intent.ACTION_HEADSET_PLUG ) )
	    	{
	    		// A state greater than zero means plugged in. A missing extra defaults to 0, which
	    		// counts as unplugged.
	    		int st = intent.getIntExtra( "state", 0 );
	    		bPluggedIn = ( st > 0 );
				center.headphoneChanged( bPluggedIn );
				// An open device view is told about the change instead of a new one opening. With
				// no device view, only an unplug (state 0) opens one.
				if( deviceView != null )
				{
					deviceView.headphoneChanged( bPluggedIn );
				}
				else if( st == 0 )
		        {
		        	showDeviceView();
		        }
	    	}
	    }
	}

	private void showPowerCycleView()
	{
		JSONObject desc = mAssetManager.getViewDescription( "PowerCycleView" );	
		PowerCycleView pc = null;
		try 
    	{
			// Presented from OnDoneButtonTouched when the channel differs from the one in effect
			// when settings opened.
			pc = new PowerCycleView( this, desc );
			pc.owner = this;
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		mEngine.presentPopup( pc );
	}
	
	private void showExpertView()
	{
		JSONObject desc = mAssetManager.getViewDescription( "ExpertView" );	
		ExpertView ev = null;
		try 
    	{
			ev = new ExpertView( this, desc );
			ev.owner = this;
		} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		mEngine.presentPopup( ev );
	}

    private void updateThrottleActivity()
    {
    	// Runs on every throttle change and on resume. The chevrons animate only while the
    	// throttle is exactly 0.0.
    	boolean bCurThrottleActive = ( mAudioGenerator.getThrottle() != 0.0f );
        if( bCurThrottleActive && throttle.bChevronsAnimating )
        {
        	throttle.endChevronAnimation();
        }
        else if( !bCurThrottleActive && !throttle.bChevronsAnimating )
        {
        	throttle.beginChevronAnimation();
        }
        // Time is recorded only on a switch between zero and non-zero, not on every change of
        // value.
        if( bCurThrottleActive != bThrottleActive )
        {
        	bThrottleActive = bCurThrottleActive;
        	long currentMilliseconds = System.currentTimeMillis();
        	if( bCurThrottleActive )
        	{
        		throttleStartTime = currentMilliseconds;
        	}
        	else
        	{
        		// Example: the throttle becomes non-zero at 10,000 ms and returns to zero at
        		// 70,000 ms, so throttleTime grows by 60,000. The preferences are then saved.
        		throttleTime += ( currentMilliseconds - throttleStartTime );
        		
        		// Once throttle leaves active state, short write
        		writePreferences();
        		
        		// Once 20 minutes of throttle time have passed, suggest expert mode
           		if( !bExpertMode && !bWillSuggestExpert && ( throttleTime > kBeginnerTime ) && !bSuggestedExpert )
        		{
        			// Wait a few seconds before asking if the user would prefer expert mode
        			bWillSuggestExpert = true;
       			    // Re-checks the state after the delay: the suggestion is skipped if the
       			    // throttle is powered again or the activity is finishing.
       			    final Runnable checkThrottle = new Runnable() 
        			{
       			    	public void run() 
       			    	{
       			    		// Nothing is shown once the user has left the app meanwhile.
       			    		if( !bThrottleActive && !isFinishing() )
       			    		{
       			    			showExpertView();
       			    			bSuggestedExpert = true;
       			    			writePreferences();
       			    		}
       			    		// Cleared whether or not the view was shown, so a later throttle
       			    		// release can schedule another check while bSuggestedExpert is still
       			    		// false.
       			    		bWillSuggestExpert = false;
       			    	}
        			};
       			    // The wait runs on the worker, the check on the UI thread.
               	    worker.schedule( new Runnable()
               	    {
               	    	public void run()
               	    	{
               	    		runOnUiThread( checkThrottle );
               	    	}
               	    }, 2000, TimeUnit.MILLISECONDS) ;
        		}
        	}
        }
    }

    protected void updateOrientationConfiguration()
    {
    	// The lock flag takes precedence. Otherwise the activity follows the sensor between both
    	// landscape directions on Gingerbread and later, or is fixed to plain landscape on older
    	// releases.
    	if( bLockScreenOrientation )
    	{
    		lockOrientation();
    	}
    	else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    private void lockOrientation()
    {
    	int orientation = lockedOrientation;
    	int rotation = lockedRotation;
    	int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    	int SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        // On FROYO and older, the reverse constants are replaced by the plain portrait and
        // landscape values, so a reversed lock falls back to the normal direction.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO )
        {
        	SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

    	// Example: locked landscape at ROTATION_270 requests reverse landscape, while at
    	// ROTATION_90 it requests plain landscape. Any orientation other than portrait or
    	// landscape leaves the request unchanged.
    	if( ( rotation == Surface.ROTATION_0 ) || ( rotation == Surface.ROTATION_90 ) )
    	{
    		// 0 or 90 degrees, so normal
        	if( orientation == Configuration.ORIENTATION_PORTRAIT )
        	{
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        	else if( orientation == Configuration.ORIENTATION_LANDSCAPE )
        	{
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
    	}
    	else if( ( rotation == Surface.ROTATION_180 ) || ( rotation == Surface.ROTATION_270 ) )
    	{
    		// 180 or 270 degrees, so reversed
        	if( orientation == Configuration.ORIENTATION_PORTRAIT )
        	{
        		setRequestedOrientation( SCREEN_ORIENTATION_REVERSE_PORTRAIT );
        	}
        	else if( orientation == Configuration.ORIENTATION_LANDSCAPE )
        	{
        		setRequestedOrientation( SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
        	}
    	}
    }
    
    private void readPreferences() 
    {
		bThrottleOnRight = preferences.getBoolean( "ThrottleOnRight", false );
		bInvertPitch = preferences.getBoolean( "InvertPitch", false );
		String sChannel = preferences.getString( "Channel", "0" );
		// Channel and RCProductType are stored as strings, and writePreferences keeps that form. A
		// stored value that is not a number would throw NumberFormatException.
		channel = Integer.valueOf( sChannel );
		bMotionControl = preferences.getBoolean( "MotionControl", false );
		bExpertMode = preferences.getBoolean( "ExpertMode", false );
		bPreFlightShown = preferences.getBoolean( "PreFlightShown", false );
		bProductSelectorShown = preferences.getBoolean( "ProductSelectorShown", false );
		throttleTime = preferences.getLong( "ThrottleTime", 0 );
		bSuggestedExpert = preferences.getBoolean( "SuggestedExpert", false );
		String sProduct = preferences.getString( "RCProductType", "0" );
		rcProductType = Integer.valueOf( sProduct );
		bLockScreenOrientation = preferences.getBoolean( "LockScreenOrientation", false );
		// With nothing stored, the defaults are landscape at rotation 0.
		lockedOrientation = preferences.getInt( "LockedOrientation", Configuration.ORIENTATION_LANDSCAPE );
		lockedRotation = preferences.getInt( "LockedRotation", Surface.ROTATION_0 );
		
		// Defaults to the running release, so with no stored value the releases below match and
		// nothing changes.
		osVersionWhenPreFlightNeverAgainChosen = preferences.getString( "OSVersionNoPreFlight", Build.VERSION.RELEASE );
		// On devices with audio effects, show the preflight again after an OS update
		if( bPreFlightShown && ( mDeviceManager.bHasAudioEffects || mDeviceManager.bHasBeatsAudio ) )
		{
			String bv = Build.VERSION.RELEASE;
			// Any other release than the stored one counts, e.g. "10" after "9", so the preflight
			// view is shown again.
			if( !bv.equals( osVersionWhenPreFlightNeverAgainChosen ) )
			{
				bPreFlightShown = false;
				// Persists the cleared flag, so onCreate shows the preflight view on this launch.
				writePreferences();
			}
		}
	}

	private void writePreferences() 
	{
		// Every key is written on each call. commit writes synchronously on the calling thread,
		// which here includes the UI thread.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean( "ThrottleOnRight", bThrottleOnRight );
		editor.putBoolean( "InvertPitch", bInvertPitch );
		editor.putString( "Channel", String.valueOf( channel ) );
		editor.putBoolean( "MotionControl", bMotionControl );
		editor.putBoolean( "ExpertMode", bExpertMode );
		editor.putBoolean( "PreFlightShown", bPreFlightShown );
		editor.putBoolean( "ProductSelectorShown", bProductSelectorShown );
		editor.putLong( "ThrottleTime", throttleTime );
		editor.putBoolean( "SuggestedExpert", bSuggestedExpert );
		editor.putString( "RCProductType", String.valueOf( rcProductType ) );
		editor.putBoolean( "LockScreenOrientation", bLockScreenOrientation );
		editor.putInt( "LockedOrientation", lockedOrientation );
		editor.putInt( "LockedRotation", lockedRotation );
		editor.putString( "OSVersionNoPreFlight", osVersionWhenPreFlightNeverAgainChosen );
		editor.commit();
	}
	
	public boolean getLockScreenOrientation()
	{
		return bLockScreenOrientation;
	}
	
	public void setLockScreenOrientation( boolean bValue )
	{
    	// Acts only on a real change. The orientation and rotation in effect at the call are
    	// captured both when locking and when unlocking, then the new rule is applied right away.
    	if( bValue != bLockScreenOrientation )
   		{
	    	bLockScreenOrientation = bValue;
	    	lockedOrientation = this.getResources().getConfiguration().orientation;
    		lockedRotation = getWindowManager().getDefaultDisplay().getRotation();
			writePreferences();
			updateOrientationConfiguration();
    	}
	}
    
	public int getProductType() { return rcProductType; }
	public void setProductType( int inType )
	{
		// There is no equality check, so every call saves and logs. Type 0 logs "Classic", 1 logs
		// "Missiles", and any other value logs an empty parameter map.
		rcProductType = inType;
		writePreferences();
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		switch( inType )
		{
			case 0:
			{
	   			parameters.put( "Value", "Classic" );
			}
			break;
			
			case 1:
			{
	   			parameters.put( "Value", "Missiles" );
			}
			break;
			
			default:
			break;
		}
		FlurryAgent.logEvent("Setting: Product", parameters); 
		joystick.setProductType( inType );
		mAudioGenerator.setProductType( inType );
		calculateMaxVolume( inType );
		// The new maximum reaches the stream within about a second, through the volume thread's
		// next check.
		mVolumeThread.mTargetVolume = mMaxVolume;
	}
	
	public boolean getMotionControl() { return bMotionControl; }
	public void setMotionControl( boolean bValue )
	{
		// Devices without motion support always end up with joystick control. On a change, every
		// sensor listener of this activity is either registered or removed.
		if( !mDeviceManager.bSupportsMotion )
    	{
         	bValue = false;
        }
    	if( bValue != bMotionControl )
   		{
	    	bMotionControl = bValue;
	    	writePreferences();
	    	center.controlChanged( bMotionControl );
			HashMap<String, String> parameters = new HashMap<String, String>();
			if( bMotionControl )
    		{
				parameters.put( "Value", "Motion" );
		    	registerSensorListeners();
    		}
    		else
    		{
    			parameters.put( "Value", "Joytick" );
    			mSensorManager.unregisterListener(this);
    		}
			FlurryAgent.logEvent("Setting: Control", parameters); 
    	}
	}

	public boolean getThrottleOnRight() 
	{
		return bThrottleOnRight; 
	}
	
	public void setThrottleOnRight( boolean bValue )
	{
    	// Only stored and logged. Panels move to the new side when settings closes, where
    	// OnDoneButtonTouched recomputes positions, and on the next onCreate.
    	if( bValue != bThrottleOnRight )
   		{
	    	bThrottleOnRight = bValue;
			HashMap<String, String> parameters = new HashMap<String, String>();
    		parameters.put( "Value", ( bValue ? "Right" : "Left" ) );
			FlurryAgent.logEvent("Setting: Throttle Position", parameters); 
			writePreferences();
    	}
	}
	
	public int getChannel() 
	{ 
		return channel; 
	}
	
	public void setChannel( int inChannel )
	{
		if( inChannel != channel )
		{
			channel = inChannel;
			center.channelChanged( inChannel );
			// The throttle is set to 0.0 before the generator switches channel.
			mAudioGenerator.setThrottle( throttle, 0.0f );
			mAudioGenerator.setChannel( inChannel );
			HashMap<String, String> parameters = new HashMap<String, String>();
    		parameters.put( "Value", "" + inChannel );
			FlurryAgent.logEvent("Setting: Channel", parameters); 
			writePreferences();
		}
	}
	
	public boolean getExpertMode() 
	{
		return bExpertMode; 
	}
	
	public void setExpertMode( boolean bValue )
	{
		if( bValue != bExpertMode )
		{
			bExpertMode = bValue;
			HashMap<String, String> parameters = new HashMap<String, String>();
    		parameters.put( "Value", ( bValue ? "Expert" : "Beginner" ) );
			FlurryAgent.logEvent("Setting: Expert", parameters); 
	    	writePreferences();
	    	// The new mode is pushed to the center panel and the throttle after it has been saved.
	    	center.expertChanged( bExpertMode );
	    	throttle.expertChanged( bExpertMode );
		}
	}
	
	public boolean getPreFlightShown()
	{
		return bPreFlightShown;
	}
	
	public void setPreFlightShown( boolean bValue )
	{
		if( bValue != bPreFlightShown )
		{
			bPreFlightShown = bValue;
			FlurryAgent.logEvent("PreFlightShown");
			// store the osVersionWhenPreFlightNeverAgain for disabling preflight in future
	    	osVersionWhenPreFlightNeverAgainChosen = Build.VERSION.RELEASE;
	   		writePreferences();
		}
	}

	public boolean getInvertPitch() 
	{
		return bInvertPitch;
	}
	
	public void setInvertPitch( boolean inInvert )
	{
		if( inInvert != bInvertPitch )
		{
			bInvertPitch = inInvert;
			HashMap<String, String> parameters = new HashMap<String, String>();
    		parameters.put( "Value", ( inInvert ? "Invert" : "Normal" ) );
			FlurryAgent.logEvent("Setting: Invert Y Axis", parameters); 
			writePreferences();
		}
	}

	public void showHelp()
	{
		// Holds back showDeviceView while the help activity is in front; onResume clears the flag.
		bShowingHelp = true;
		Intent helpIntent = new Intent( this, HelpActivity.class );
		helpIntent.putExtra( "HELP_LANGUAGE", mAssetManager.mLanguage );
		startActivity( helpIntent );
	}
	
	/**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() 
    {
       	super.onStart();
        log( "State", "onStart()" );
        // Logs an analytics event with the device identity on each start while assets are not
        // loaded.
        if( !mAssetManager.bAssetsLoaded )
        {
        	HashMap<String, String> parameters = new HashMap<String, String>();
        	parameters.put( "Manufacturer", Build.MANUFACTURER );
        	parameters.put( "Model", Build.MODEL );
        	parameters.put( "Product", Build.PRODUCT );
			FlurryAgent.logEvent("Unsupported Resolution", parameters); 
        }
    }

	/**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() 
    { 
        super.onRestart();
        log( "State", "onRestart()" );
    } 

	/**
     * Called when the activity goes into the background.
     */
    @Override
    protected void onPause() 
    {
        log( "State", "onPause()" );
        // These steps run only on the loaded path, because the volume thread, receiver, sensor
        // manager and generator exist only there.
        if( mAssetManager.bAssetsLoaded )
        {
	        mVolumeThread.stopRunning();        
	    	try
	    	{
	    		// unregisterReceiver throws if the receiver is not registered; that exception is
	    		// ignored.
	    		unregisterReceiver( mReceiver );		    		
	    	}
	    	catch( Exception e )
	    	{	    		
	    	}
	    	
	    	// Removes this listener from every sensor at once, whichever set was registered.
	    	mSensorManager.unregisterListener(this);
	    	
	    	mAudioGenerator.pause();
        }
        
        super.onPause();
    }

	/**
     * Called when the activity comes to the foreground.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        log( "State", "onResume()" );
        
        if( mAssetManager.bAssetsLoaded )
        {
	        // Sensors run only in motion control mode, matching setMotionControl.
	        if( bMotionControl )
	        {
	        	registerSensorListeners();
	        }
	    	
	    	registerReceiver( mReceiver, new IntentFilter( Intent.ACTION_HEADSET_PLUG ) );
	    	
	    	AudioManager audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
	        // The current headset state is read directly, because the receiver skips the initial
	        // sticky broadcast.
	        bPluggedIn = audioManager.isWiredHeadsetOn();
	        
	        center.headphoneChanged( bPluggedIn );
	        if( !bPluggedIn )
	        {
	        	showDeviceView();
	        }
	        bShowingHelp = false;
	        
	    	log( "Volume", "Volume is " + audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
	    	log( "Volume", "Changing volume to " + mMaxVolume );
	    	// The volume is set immediately instead of waiting for the thread's first check.
	    	audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, mMaxVolume, 0 );
	    	log( "Volume", "Volume is " + audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
	    	mAudioGenerator.resume();

	    	// A new thread is created on every resume because a Thread can only be started once,
	    	// and onPause stopped the previous one.
	    	mVolumeThread = new VolumeThread( this, center );
	        mVolumeThread.mTargetVolume = mMaxVolume;
	        mVolumeThread.start();
	        // Brings the chevron state and throttle timing in line with the generator's current
	        // throttle.
	        updateThrottleActivity();
        }
    }
    
	/**
     * Called when you are no longer visible to the user.
     */
    @Override
    protected void onStop() 
    {
        super.onStop();
        log( "State", "onStop()" );
    }

	/**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy() 
    {
        log( "State", "onDestroy()" );
        mSensorManager = null;
        mOrientationSensor = null;
        mAccelerometerSensor = null;
        mMagneticSensor = null;
        // Panels are cleaned up only when loaded, since only that path creates them. The sensor
        // and view references are cleared either way.
        if( mAssetManager.bAssetsLoaded )
        {
	        center.cleanup();
	        throttle.cleanup();
	        joystick.cleanup();
	        settings.cleanup();
        }
        mAudioGenerator = null; // call pause in onPause!
        center = null;
        throttle = null;
        joystick = null;
        settings = null;
        deviceView = null;
        super.onDestroy(); 
    }
    
	private String stringForRotationIndex( int index )
	{
		String s = "Unknown";
		switch( index )
		{
			case 0:
			{
				s = "0";
			}
			break;
			
			case 1:
			{
				s = "90";
			}
			break;
			
			case 2:
			{
				s = "180";
			}
			break;
			
			case 3:
			{
				s = "270";
			}
			break;
		}
		return s;
	}
	
	private void registerSensorListeners()
	{
    	// Out-of-range values so the next sensor reading is always applied
    	mLastPitch = 200.0f;
    	mLastRoll = 200.0f;
    	
		// Each available sensor is registered separately at game rate. A single
		// unregisterListener(this) in onPause or setMotionControl removes them all.
		int delay = SensorManager.SENSOR_DELAY_GAME;
    	if( mOrientationSensor != null )
        {
            mSensorManager.registerListener( this, mOrientationSensor, delay );
        }
        if( mMagneticSensor != null )
        {
            mSensorManager.registerListener( this, mMagneticSensor, delay );
        }
        if( mAccelerometerSensor != null )
        {
            mSensorManager.registerListener( this, mAccelerometerSensor, delay );
        }
	}
	
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}
	
	private String getRotationAsString( int rotation )
	{
		String s;
		switch( rotation )
		{
			case 0:
			{
				s = "0";
			}
			break;
			
			case 1:
			{
				s = "90";
			}
			break;
			
			case 2:
			{
				s = "180";
			}
			break;
			
			case 3:
			{
				s = "270";
			}
			break;
			
			default:
			{
				s = "Unknown";
			}
			break;
		}
		
		return s;
	}
	
	public void onSensorChanged( SensorEvent event ) 
	{
       // Locked on the activity so that stored readings and the last applied angles change one
       // event at a time.
       synchronized (this) 
       {
	    	WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
    		// The display rotation is read on each event, so the axis remapping below follows the
    		// current screen orientation.
    		int rotationIndex = windowMgr.getDefaultDisplay().getRotation();
    		
            switch (event.sensor.getType()) 
            {
   	        	case Sensor.TYPE_ACCELEROMETER:
   	        	{
   	                // Accelerometer and magnetic events only store their values here, then fall
   	                // through to the combined computation below; either kind of event recomputes
   	                // the angles.
   	                System.arraycopy( event.values, 0, mGravs, 0, 3 );
   	        	}
   	        	break;
   	        	
   	            case Sensor.TYPE_MAGNETIC_FIELD:
   	            {
   	                System.arraycopy( event.values, 0, mGeoMags, 0, 3 );
   	            }
   	            break;
        	
                case Sensor.TYPE_ORIENTATION:
                {
	            	// Orientation sensor axes are remapped per display rotation. For example, at
	            	// ROTATION_90 roll = values[1] and pitch = values[2]. An unknown rotation
	            	// keeps the initial assignment.
	            	float pitch = event.values[2];
	            	float roll = event.values[1];
	            	switch( rotationIndex )
	            	{
	                	case Surface.ROTATION_0:
	                	{
	                		roll = event.values[2];
	                		pitch = -event.values[1];
	                	}
	                	break;
	                	
	                	case Surface.ROTATION_90:
	                	{
	                		roll = event.values[1];
	                		pitch = event.values[2];
	                	}
	                	break;
	                	
	                	case Surface.ROTATION_180:
	                	{
	                		roll = -event.values[2];
	                		pitch = event.values[1];
	                	}
	                	break;
	                	
	                	case Surface.ROTATION_270:
	                	{
	                		roll = -event.values[1];
	                		pitch = -event.values[2];
	                	}
	                	break;
	                	
	                	default:
	                	break;
	            	}
	            	// Clamp roll and pitch to the supported range so bad sensor values can't flip the helicopter
	                roll = Math.max( kMinRollDegrees, Math.min( kMaxRollDegrees, -roll ) );
	                pitch = Math.max( kMinPitchDegrees, Math.min( kMaxPitchDegrees, pitch ) );
	            	float rollDiff = Math.abs( mLastRoll - roll );
	            	float pitchDiff = Math.abs( mLastPitch - pitch );
	            	// On jumpy devices an angle is applied only when it moved at least 2 degrees
	            	// from the last applied one; other devices apply every reading. Roll and pitch
	            	// are checked independently.
	            	if( ( rollDiff >= 2.0f ) || !mDeviceManager.bJumpyDevice )
	            	{
	            		mLastRoll = roll;
	            		// convert to the -1.0...1.0 range
	                    float yawValue = 2 * ( ( ( mLastRoll - kMinRollDegrees ) / ( 2.0f * kMaxRollDegrees ) ) ) - 1.0f;
	                    this.mAudioGenerator.setYaw( this, yawValue );
	               	}
	            	if( ( pitchDiff >= 2.0f ) || !mDeviceManager.bJumpyDevice )
	            	{
	        	    	mLastPitch = pitch;
	        	    	// convert to the 1.0...-1.0 range
	        	        float pitchValue = 1.0f - ( ( mLastPitch - kMinPitchDegrees ) / ( kMaxPitchDegrees - kMinPitchDegrees ) ) * 2;
	                	this.mAudioGenerator.setPitch( this, bInvertPitch ? -pitchValue : pitchValue );
	            	}
            	    // The return keeps orientation-sensor events out of the rotation-matrix path
            	    // below.
            	    return;
                }
			}

            float pitch;
            float roll;
            
   	        if( ( mGravs == null ) || ( mGeoMags == null ) )
   	        {
   	        	return;
   	        }
	        
            // TODO: Look at 'event.accuracy' to determine if we should ignore the event
            if( SensorManager.getRotationMatrix( mRotationM, mInclinationM, mGravs, mGeoMags ) ) 
            {
                // getOrientation fills azimuth, pitch and roll in radians; multiplying by 57.29578
                // converts them to degrees.
                SensorManager.getOrientation( mRotationM, mOrientation );
                float pitchAngle = mOrientation[1] * 57.29578f;  // * -90 to + 90. Up is positive.
                float rollAngle = mOrientation[2] * 57.29578f; // * -90 to +90. Clockwise is negative
                
            	pitch = 0.0f;
            	roll = 0.0f;
            	// Same remapping idea as the orientation-sensor path, but based on the matrix
            	// angles. An unknown rotation leaves both at 0.
            	switch( rotationIndex )
            	{
                	case Surface.ROTATION_0:
                	{
                		roll = -rollAngle;
                		pitch = -pitchAngle;
                	}
                	break;
                	
                	case Surface.ROTATION_90:
                	{
                		roll = pitchAngle;
                		pitch = -rollAngle;
                	}
                	break;
                	
                	case Surface.ROTATION_180:
                	{
                		roll = rollAngle;
                		pitch = pitchAngle;
                	}
                	break;
                	
                 	case Surface.ROTATION_270:
                	{
                		roll = -pitchAngle;
                		pitch = rollAngle;
                	}
                	break;
            	}

            	// Clamp roll and pitch to the supported range so bad sensor values can't flip the helicopter
            	roll = Math.max( kMinRollDegrees, Math.min( kMaxRollDegrees, -roll ) );
            	pitch = Math.max( kMinPitchDegrees, Math.min( kMaxPitchDegrees, pitch ) );
            	float rollDiff = Math.abs( mLastRoll - roll );
            	float pitchDiff = Math.abs( mLastPitch - pitch );
            	// Same 2-degree rule and mapping as the orientation-sensor path above, applied to
            	// the matrix-derived angles.
            	if( ( rollDiff >= 2.0f ) || !mDeviceManager.bJumpyDevice )
            	{
            		mLastRoll = roll;
            		// convert to the -1.0...1.0 range
                    float yawValue = 2 * ( ( ( mLastRoll - kMinRollDegrees ) / ( 2.0f * kMaxRollDegrees ) ) ) - 1.0f;
                    this.mAudioGenerator.setYaw( this, yawValue );
               	}
            	if( ( pitchDiff >= 2.0f ) || !mDeviceManager.bJumpyDevice )
            	{
        	    	mLastPitch = pitch;
        	    	// convert to the 1.0...-1.0 range
        	        float pitchValue = 1.0f - ( ( mLastPitch - kMinPitchDegrees ) / ( kMaxPitchDegrees - kMinPitchDegrees ) ) * 2;
                	this.mAudioGenerator.setPitch( this, bInvertPitch ? -pitchValue : pitchValue );
            	}
            }
 	    }
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

    private void calculateMaxVolume( int product )
    {
    	
		AudioManager audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
		// Starts from the stream's own maximum. A fixed value then replaces it for the listed
		// models, and for the second group only when the product type is 0.
		mMaxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		
    	// Some devices get a fixed maximum volume
        if( Build.MANUFACTURER.equals( "samsung" ) && ( Build.MODEL.equals( "Galaxy Nexus" ) || Build.MODEL.equals( "SCH-I405" ) || 
        		Build.MODEL.equals( "SCH-I510" ) || Build.MODEL.equals( "Nexus S" ) ) )
        {
        	mMaxVolume = 10;
        }
        
        if( Build.MANUFACTURER.equals( "motorola" ) && ( Build.MODEL.equals( "DROID2" ) || Build.MODEL.equals( "DROIDX" ) ) && ( product == 0 ) )
        {
        	mMaxVolume = 11;
        }
        
    }
}
