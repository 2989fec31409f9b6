package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTImageAlphaTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer;

import org.json.JSONException;
import org.json.JSONObject;

//
// ThrottleControl is a GTView which provides a throttle control
//
public class ThrottleControl extends GTView implements HeloAudioGenerator.HeloListener, GTViewTransformer.IViewTransformListener {

	private static final boolean D = false; // debug output switch
	private static final String TAG = "ThrottleControl"; // log tag
	
	private BaseActivity mBaseActivity;
	
	// ------------ private data members --------------

    public boolean bAutolanding = false; // autolanding flag
    private boolean bExpert = false; // expert mode flag
    private float value; // slider position
    private float maxValue; // maximum slider position
    private boolean bTracking = false; // slider tracking a touch?
    private float previousY; // previous Y
    private static float kSliderVerticalInset = 8; // vertical offset of slider
    private static float kBeginnerThrottleLimit = 0.5f; // beginner mode throttle limit
    private GTImageAlphaTransformer mChevronAnimation = null; // chevron transform animation
    private ThrottleLight mLeftLight; // left light
    private ThrottleLight mRightLight; // right light
    private GTImageView mThrottleLimit; // beginner mode throttle limit
    private GTImageView mChevrons; // chevrons
    private ThrottleListener listener = null; // an object to receive notifications from this object
    public boolean bChevronsAnimating;

    public interface ThrottleListener {
		public void OnThrottleChanged(float _value, boolean changedByUser);
	}

	// -------------- public methods ------------------------

	// Constructor
	public ThrottleControl(Context context, JSONObject desc) throws JSONException {
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"));
		// set the base activity reference
		mBaseActivity = (BaseActivity) context;
		// set name
		mName = "ThrottleControl";
		// set expert mode
		bExpert = mBaseActivity.getExpertMode();
		// set maximum
		maxValue = (bExpert)?1.0f:kBeginnerThrottleLimit;
		// load the slider background,
		JSONObject jsimage = desc.getJSONObject("background");
		GTImageView bg = new GTImageView(mContext, jsimage);
		addChild(bg);
		// load the track stencil
		JSONObject jtrack = desc.getJSONObject("track");
		// create and add an overlay view for the slider component
		GTImageView track = new GTImageView(mContext, jtrack) {
			@Override
			public boolean onTouch(GTTouchEvent touchEvent) {
				// ignore if in autolanding mode
				if (!bAutolanding) {
					// get touch location in this view
					float pTouchAreaLocalY = touchEvent.getY() - mY;
					if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
						// startin' down
						bTracking = true;
						// Resetting here makes the first move measure from this touch, not from an
						// earlier gesture.
						previousY = pTouchAreaLocalY;
					} else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
						if (bTracking) {
							// movin' around
							if (contains(touchEvent.getX(), touchEvent.getY())) {
								float yDelta = previousY - pTouchAreaLocalY;
								if (yDelta != 0.0f) {
									// set the slider value
									float newValue = value + yDelta / (mHeight - kSliderVerticalInset * 2f);
									// A step past the maximum (0.5 in beginner mode) stops at it.
									if (newValue > maxValue) {
										newValue = maxValue;
									} else if (newValue < 0.0f) {
										newValue = 0.0f;
									}
									setValue(newValue, true);
									// Updated only after a non-zero step, so a rejected step is
									// still consumed and the next move is measured from here.
									previousY = pTouchAreaLocalY;
								}
							} else {
								// got knocked off the stencil
								bTracking = false;
							}
						}
					} else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
						// all done
						bTracking = false;
					}
					// During autolanding no handler is set, but the event is still consumed by the
					// return below.
					touchEvent.setHandler(this);
				}
				return true;
			}
		};
		track.setHandlesTouchEvents();
		addChild(track);
		// load the throttle limit image for beginnerMode mode
		JSONObject jslimit = desc.getJSONObject("limit");
		// add the image view which provides the limit visual cue
		mThrottleLimit = new GTImageView(mContext, jslimit);
		mThrottleLimit.setAlphaWithFloat(0.75f);
		// position doesn't change so we're just going to show the top half
		mThrottleLimit.setClipping(0,(int)(mThrottleLimit.mHeight*0.5));
		mThrottleLimit.setHidden(bExpert);
		addChild(mThrottleLimit);
		// load the slider shadow image
		JSONObject jsshadows = desc.getJSONObject("shadows");
		// add the shadows view
		GTImageView shadows = new GTImageView(mContext, jsshadows);
		addChild(shadows);
		// load the chevron stencil
		JSONObject jschevrons = desc.getJSONObject("chevrons");
		mChevrons = new GTImageView(mContext, jschevrons);
		mChevrons.setHidden(true);
		mChevrons.setAlpha(0);
		addChild(mChevrons);
		// load the left light
		JSONObject jlleftlight = desc.getJSONObject("leftlight");
		// A width of 0 is passed because ThrottleLight takes its width from its bitmap.
		mLeftLight = new ThrottleLight(mContext, GTAssetManager.getInt(jlleftlight, "x"), GTAssetManager.getInt(jlleftlight, "y"), 0, GTAssetManager.getInt(jlleftlight, "height"));
		addChild(mLeftLight);
		// load the right light
		JSONObject jlrightlight = desc.getJSONObject("rightlight");
		mRightLight = new ThrottleLight(mContext, GTAssetManager.getInt(jlrightlight, "x"), GTAssetManager.getInt(jlrightlight, "y"), 0, GTAssetManager.getInt(jlrightlight, "height"));
		addChild(mRightLight);
		// create an instance of the chevron fade in animation
		mChevronAnimation = new GTImageAlphaTransformer(mChevrons.getMask(), 255, 0, 0, 1.0f, 1);
		mChevronAnimation.listener = this;
        // Created paused. beginChevronAnimation registers a fresh instance each time.
        mChevronAnimation.pauseTransform();
        getEngine().registerTransformer(mChevronAnimation);
	}

    @Override
	public void doDraw(Canvas c, boolean bAll)
    {
    	// Children draw in the order they were added, so later ones (shadows, chevrons, lights)
    	// sit on top.
    	int numChildren = children.size();
    	for(int i=0; i<numChildren; i++)
    	{
    		GTView child = children.get(i);
    		if(!child.isHidden() && child.isOnScreen())
    		{
   	    		child.doDraw(c, bAll);
   	    	}
    	}
    	clearDirty();
    }
    	
    // End the chevron animation
	public void endChevronAnimation() {
        // The move transformer targets the mask, so both views must be cleared to stop everything.
        getEngine().removeAnimationsForView(mChevrons);
        getEngine().removeAnimationsForView(mChevrons.getMask());
		mChevrons.setHidden(true);
		mChevrons.setAlpha(0);
		bChevronsAnimating = false;
	}
	
	// Begin the chevron animation
	public void beginChevronAnimation() {
		mChevrons.setAlpha(0);
		mChevrons.setHidden(false);
		mChevronAnimation = new GTImageAlphaTransformer(mChevrons.getMask(), 255, 0, 0, 1.0f, 1);
		mChevronAnimation.listener = this;
		getEngine().registerTransformer(mChevronAnimation);
        bChevronsAnimating = true;
	}
	
	@Override
	public void transformDone(GTViewTransformer inTransformer) {
		// Only the current fade instance counts, because beginChevronAnimation replaces
		// mChevronAnimation with a new one.
		if (inTransformer == mChevronAnimation) {
            // If endChevronAnimation ran before the fade finished, no move is started.
            if (bChevronsAnimating) {
                GTImageView mask = mChevrons.getMask();
                mask.setPosition(0, 0);
                // Slides the mask up until its bottom meets the chevrons' bottom. With mask 300
                // and chevrons 100 it ends at y -200.
                GTViewMoveTransformer tran = new GTViewMoveTransformer(mask, 0, -(mask.mHeight - mChevrons.mHeight), 4*1.0f, 1000000);
                getEngine().registerTransformer(tran);
            }
		}
	}

	// private methods
	
	// Set the control value. Negative values are raised to zero;
	// values above the maximum are ignored
	private void setValue(float inValue, boolean bNotify) {
		if (inValue < 0f) inValue = 0f;
		// The equality check keeps listeners and lights from seeing repeat values. Values above
		// maxValue leave everything unchanged.
		if ((value != inValue) && (inValue >= 0) && (inValue <= maxValue)) {
			value = inValue;
			// Every change reaches the listener; bNotify tells it whether the user made it, so
			// changes arriving through throttleChanged are not sent back to the generator.
			if (listener != null) {
				listener.OnThrottleChanged(inValue, bNotify);
			}
			mLeftLight.setValue(inValue);
			mRightLight.setValue(inValue);
			setDirty();
		}
	}
	
	// Method to change mode
	public void expertChanged(boolean bExpertMode) {
		if (bExpertMode != bExpert) {
			bExpert = bExpertMode;
			// set new maximum
			maxValue = (bExpert)?1.0f:kBeginnerThrottleLimit;
			// see if value above range
			if (value > maxValue) {
				// This is in range for the new maximum, so it is accepted. The listener hears of it
				// as a change the user did not make.
				setValue(maxValue, false);
			}
			mThrottleLimit.setHidden(bExpert);
		}
	}
	
	// set the listener
	public void setListener(ThrottleListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void stoppedAutolanding() {
		// stop autolanding
		bAutolanding = false;
		mLeftLight.setAutolanding(false);
		mRightLight.setAutolanding(false);
	}

	@Override
	public void startedAutolanding() {
		bAutolanding = true;
		mLeftLight.setAutolanding(true);
		mRightLight.setAutolanding(true);
	}
	
	@Override
	public void throttleChanged(float newValue) {
		// Values above the current maximum are ignored here as well.
		setValue(newValue, false);
	}

	@Override
	public void pitchChanged(float newValue) {
		// ignore

	}

	@Override
	public void yawChanged(float newValue) {
		// ignore
	}

}
