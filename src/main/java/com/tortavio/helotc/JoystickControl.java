/*
 * A composite view that builds its images, a touch well with a draggable thumb, trim buttons and
 * action buttons from a JSON description, and turns drags in the well into x and y values in -1..1
 * that it reports to a JoystickControlListener. Drags change the values relative to the previous
 * touch point. originForValues maps the values to a thumb position limited to a circle inside the
 * tracking frame. Lifting the finger zeroes the values and animates the thumb back to the centre
 * with one reusable move transformer. As a HeloListener it also moves the thumb for pitch and yaw
 * changes made elsewhere, without reporting them back to the listener.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTArrayImageView;
import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageAnimationTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public class JoystickControl extends GTView implements HeloAudioGenerator.HeloListener {
	private static final String TAG = "JoystickControl";
	private static final boolean D = false;
	
	// extra inset of the tracking area inside the well, beyond half the thumb size
	private static final float TRACKING_INSET = 20;
	
	/**
	 * Speed value handed to each GTViewMoveTransformer that returns the thumb to centre.
	 */
	private static final long kThumbVelocity = 200;
	
	private BaseActivity mBaseActivity;

	private PointF centerPoint;
	private GTImageView background;
	private GTImageView altbackground;
	private GTImageView mWell;
	private int well_x_offset = 0;
	private int well_y_offset = 0;
	private GTImageView mThumb;
	/**
	 * Callbacks for stick values and button presses; every call site skips them while no listener
	 * is set.
	 */
	public interface JoystickControlListener {
		public void OnJoystickChanged(float inXVal, float inYVal);
		public void OnLeftTrimButtonPressed();
		public void OnLeftTrimButtonReleased();
		public void OnRightTrimButtonPressed();
		public void OnRightTrimButtonReleased();
		public void OnLedButtonTouched();
		public void OnLeftMissileButtonTouched();
		public void OnRightMissileButtonTouched();
	};
	private JoystickControlListener listener = null;
	
	/**
	 * True once thumbMover has been handed to the engine; registerThumbMover clears it so the next
	 * centerThumb registers the freshly built transformer.
	 */
	private boolean mThumbMoverRegistered;
	private GTViewMoveTransformer thumbMover;
	
	private GTButton ledButton;
	private GTButton fireLeftButton;
	private GTButton fireRightButton;
	
	private GTImageAnimationTransformer trimTransformer;
	
	/**
	 * Last touch point in the well; a drag only uses the difference from it, so any constant
	 * offset in the touch coordinates cancels out.
	 */
	private float previousX, previousY;
	/**
	 * Current stick values in -1..1, with x positive to the right and y positive upward (the
	 * opposite of screen y).
	 */
	private float xValue, yValue;

	
	public void setJoystickControlListener(JoystickControlListener joystickControlListener)
	{
		listener = joystickControlListener;
	}
	
	/**
	 * Classic products show the main background and LED button; every other type shows the
	 * alternate background and both fire buttons. The buttons must already exist, so the
	 * constructor calls this only after creating them.
	 */
	public void setProductType(int inType)
	{
		if (inType == HeloAudioGenerator.kProductType_Classic)
		{
			background.setHidden(false);
			altbackground.setHidden(true);
			fireLeftButton.setHidden(true);
			fireRightButton.setHidden(true);
			ledButton.setHidden(false);
		}
		else
		{
			background.setHidden(true);
			altbackground.setHidden(false);
			fireLeftButton.setHidden(false);
			fireRightButton.setHidden(false);
			ledButton.setHidden(true);
		}
		setDirty();
	}
	

	public void joystickWasMoved()
	{
		registerThumbMover();
	}

	/**
	 * Rebuilds the return-to-centre transformer for the current layout, so it is called again when
	 * the control has been moved. The new transformer is not registered here; centerThumb
	 * registers it on first use.
	 */
	private void registerThumbMover() {
		mThumbMoverRegistered = false;
		
		centerPoint = originForValues(0, 0);
		
		// The thumb's base offsets are relative to this view's own origin.
		mThumb.mBaseX = (int) centerPoint.x - mX;
		mThumb.mBaseY = (int) centerPoint.y - mY;
		
		thumbMover = new GTViewMoveTransformer(mThumb, (int) centerPoint.x, (int) centerPoint.y, kThumbVelocity);
		thumbMover.bReuse = true;	
	}
	
	private void centerThumb()
	{
		xValue = 0;
		yValue = 0;
		
		if (null != listener)
			listener.OnJoystickChanged(xValue, yValue);
		
		centerPoint = originForValues(0, 0);
		
		// The reusable transformer is only retargeted on later releases, and it is registered with
		// the engine just once.
		thumbMover.setNewTarget((int) centerPoint.x, (int) centerPoint.y);
		if (!mThumbMoverRegistered) {
			getEngine().registerTransformer(thumbMover);
			mThumbMoverRegistered = true;
		}
	}
	
	private RectF trackingFrame()
	{
		// the trackingFrame is the area of the well the thumb center may travel within
		RectF trackingFrame = new RectF(mWell.mX, mWell.mY, mWell.mX + mWell.mWidth, mWell.mY + mWell.mHeight);
		// With a 200 by 200 well and a 40 by 40 thumb, each side shrinks by 20 + 20, leaving a 120
		// by 120 area.
		trackingFrame.inset((float) mThumb.mWidth/2+TRACKING_INSET, (float) mThumb.mHeight/2+TRACKING_INSET);
	
		return trackingFrame;
	}
	
	/**
	 * Returns the thumb's top-left corner for the given values. A nonzero vector is first clipped
	 * to the unit circle, so diagonal values cannot push the thumb past the round edge.
	 */
	private PointF originForValues(float inXValue, float inYValue) {
		float thumbX, thumbY;
		
		RectF bounds = new RectF(mWell.mX, mWell.mY, mWell.mX + mWell.mWidth, mWell.mY + mWell.mHeight);
		
		// center point in the well 
		PointF centerPoint = new PointF(bounds.centerX(), bounds.centerY());
		
		RectF trackingRect = trackingFrame();
		
		// do both angle and point calculations only if needed
		if (inXValue != 0 || inYValue != 0) {
			float length; // length of vector determined by appliedSpeed
			float cosX; // cos ratio of applied speed vector to vertical axis
			float sinY; // sin ratio of applied speed vector to horizontal axis
			float angle; // angle of applied speed vector (in Radians) from positive x-axis CCW
			float maxCos, maxSin; // cos and sin  ratios of well boundary vector
			
			// Example: (1, 1) has length √2, so the angle is π/4. Both components are then clipped
			// to cos and sin of π/4, about 0.707. A vector such as (0.6, 0.8) already has length 1
			// and stays unchanged.
			length = (float) Math.sqrt((inXValue * inXValue + inYValue * inYValue));
			cosX = inXValue / length;
			sinY = inYValue / length;
			
			// acos only yields 0..π, so for negative y the angle is mirrored to π..2π to keep the
			// sine sign right.
			if(sinY > 0) {
				angle = (cosX != 0 ? (float) Math.acos(cosX) : (float) Math.PI / 2);
			} else {
				angle = (cosX != 0 ? (float) (2 * Math.PI - Math.acos(cosX)) : (float) (Math.PI * 3 / 2));
			}
			
			maxCos = (float) Math.cos(angle);
			maxSin = (float) Math.sin(angle);
			if (inXValue > 0) {
				inXValue = Math.min(inXValue, maxCos);
			} else {
				inXValue = Math.max(inXValue, maxCos);
			}
			if (inYValue > 0) {
				inYValue = Math.min(inYValue, maxSin);
			} else {
				inYValue = Math.max(inYValue, maxSin);
			}
		}

		// Value 1 places the thumb centre half the tracking width from the well centre, 60 px in
		// the 120 px example. Subtracting half the thumb size turns a centre into a top-left
		// origin.
		thumbX = centerPoint.x + (trackingRect.width() * inXValue / 2) - (float) mThumb.mWidth/2; 
		// Y is subtracted because positive values point up while screen y grows downward.
		thumbY = centerPoint.y - (trackingRect.height() * inYValue / 2) - (float) mThumb.mHeight/2;
		
		PointF thumbOrigin = new PointF(thumbX, thumbY);
		return thumbOrigin;
	}
	
	/**
	 * bNotify is false when the values came from outside, so they are drawn without being echoed
	 * to the listener.
	 */
	public void updateThumbFrame(boolean bNotify)
	{
		PointF origin = originForValues(xValue, yValue);
		mThumb.setPosition((int) origin.x, (int) origin.y);
		
		
		if (bNotify && null != listener)
			listener.OnJoystickChanged(xValue, yValue);
	}
	
	private GTButton leftButton;
	private GTButton rightButton;
	
	private GTArrayImageView rotateLeft;
	private GTArrayImageView rotateRight;
	private GTLabel trim;
	private boolean mEnabled;
	
	/**
	 * Children are built in dependency order: the well and thumb must exist before
	 * registerThumbMover and updateThumbFrame run, because both read their sizes.
	 */
	public JoystickControl(Context context, JSONObject desc) throws JSONException {
		super(context, desc.getInt("x"), desc.getInt("y"), GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"));

		mBaseActivity = (BaseActivity) context;
		
		mName = TAG;
		this.setDrawAllChildren();
		

		GTImageView joytop = new GTImageView(mContext, desc.getJSONObject("joytop"));
		addChild(joytop);
		background = new GTImageView(mContext, desc.getJSONObject("joybottom"));
		altbackground = new GTImageView(mContext, desc.getJSONObject("altjoybottom"));
		if (mBaseActivity.getProductType() == HeloAudioGenerator.kProductType_Classic)
		{
			background.setHidden(false);
			altbackground.setHidden(true);
		}
		else
		{
			background.setHidden(true);
			altbackground.setHidden(false);
		}
		addChild(background);
		addChild(altbackground);
		

		JSONObject well = desc.getJSONObject("well");
		well_x_offset = GTAssetManager.getInt(well, "x");
		well_y_offset = GTAssetManager.getInt(well, "y");
		mWell = new GTImageView (mContext, well ) {
			@Override
			public boolean onTouch(GTTouchEvent event) {
				if (JoystickControl.this.mEnabled)
				{				
					// Example: with a 120 px tracking width, a 30 px drag to the right adds 30 /
					// 60 = 0.5 to xValue, before clamping to -1..1.
					float touchx = event.mX - mX - well_x_offset;
					float touchy = event.mY - mY - well_y_offset;
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						// Stops any return-to-centre animation so it does not fight the new drag.
						thumbMover.stopTransform();
						previousX = touchx;
						previousY = touchy;		
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						float newx, newy;
						RectF trackingRect = trackingFrame();
						newx = xValue + ((touchx - previousX) / (trackingRect.width() / 2));
						newy = yValue - ((touchy - previousY) / (trackingRect.height() / 2));
						
						
						
						// keep values within -1..1
						if (newx > 1) {
							newx = 1;
						} else if (newx < -1) {
							newx = -1;
						}
						
						if (newy > 1) {
							newy = 1;
						} else if (newy < -1) {
							newy = -1;
						}
						
						xValue = newx;
						yValue = newy;
						previousX = touchx;
						previousY = touchy;
						updateThumbFrame(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Releasing always recentres and reports (0, 0).
						centerThumb();
					}		
					event.setHandler(this);
				}
				// Touches in the well are consumed even while the control is disabled; in that
				// case they change nothing.
				return true;
			}
			
		};
		mWell.setHandlesTouchEvents();
		
		addChild(mWell);
		
		trim = new GTLabel(mContext, desc.getJSONObject("trimlabel"));
		addChild(trim);
		
		rotateLeft = new GTArrayImageView(mContext, desc.getJSONObject("rotateleft"));
		rotateLeft.setHidden(true);
		addChild(rotateLeft);
		
		rotateRight = new GTArrayImageView(mContext, desc.getJSONObject("rotateright"));
		rotateRight.setHidden(true);
		addChild(rotateRight);	
		
		ledButton = new GTButton(mContext, desc.getJSONObject("ledbutton")) {
			protected void onRelease() {
				if (null != listener)
					listener.OnLedButtonTouched();
			}
		};
		ledButton.setIrregular();
		
		
		fireLeftButton = new GTButton(mContext, desc.getJSONObject("fireleft")) {
			protected void onRelease() {
				if (null != listener)
					listener.OnLeftMissileButtonTouched();
			}
		};		
		fireLeftButton.setIrregular();
		
		fireRightButton = new GTButton(mContext, desc.getJSONObject("fireright")) {
			protected void onRelease() {
				if (null != listener)
					listener.OnRightMissileButtonTouched();
			}
		};		
		fireRightButton.setIrregular();
		
		
		// Applies the product layout now that both backgrounds and all three action buttons exist.
		setProductType(mBaseActivity.getProductType());
		
		addChild(ledButton);
		addChild(fireLeftButton);
		addChild(fireRightButton);
		
		
		leftButton =  new GTButton(mContext, desc.getJSONObject("lefttrim")) {
			protected void onPress() {
				trim.setHidden(true);
				rotateLeft.setHidden(false);
				
				// Start up a rotate transformer. A release stops only its own button's animation.
				trimTransformer = new GTImageAnimationTransformer(rotateLeft, 250, GTImageAnimationTransformer.LOOP_CONTINUOUS);
				getEngine().registerTransformer(trimTransformer);
				
				if (null != listener)
					listener.OnLeftTrimButtonPressed();
			}
			
			@Override
			protected void onRelease() {
				trim.setHidden(false);
				rotateLeft.setHidden(true);
				getEngine().removeAnimationsForView(rotateLeft);
				if (null != listener)
					listener.OnLeftTrimButtonReleased();
			}
			
			@Override
			protected void onReleaseOutside() {
				trim.setHidden(false);
				rotateLeft.setHidden(true);
				getEngine().removeAnimationsForView(rotateLeft);
				if (null != listener)
					listener.OnLeftTrimButtonReleased();
			}
		};
		addChild(leftButton);		
		
		rightButton =  new GTButton(mContext, desc.getJSONObject("righttrim")) {
			protected void onPress() {
				trim.setHidden(true);
				rotateRight.setHidden(false);
				
				// Start up a rotate transformer
				trimTransformer = new GTImageAnimationTransformer(rotateRight, 250, GTImageAnimationTransformer.LOOP_CONTINUOUS);
				getEngine().registerTransformer(trimTransformer);
				
				if (null != listener)
					listener.OnRightTrimButtonPressed();
			}
				
			@Override
			protected void onRelease() {
				trim.setHidden(false);
				rotateRight.setHidden(true);
				getEngine().removeAnimationsForView(rotateRight);
				if (null != listener)
					listener.OnRightTrimButtonReleased();
			}
			
			@Override
			protected void onReleaseOutside() {
				trim.setHidden(false);
				rotateRight.setHidden(true);
				getEngine().removeAnimationsForView(rotateRight);
				if (null != listener)
					listener.OnRightTrimButtonReleased();
			}
		};
		addChild(rightButton);

		mThumb = new GTImageView(mContext, desc.getJSONObject("thumb")) { 
			@Override
			public void doDraw(Canvas c, boolean bAll) {
				super.doDraw(c, bAll);
			}
		};
		
		// Register a move transformer now to get those (usable) mBaseX and mBaseY values
		// then the initial move will be animated.
		registerThumbMover();
		
		addChild(mThumb);
		
		// Places the thumb at the centre and reports the starting (0, 0) values.
		updateThumbFrame(true);
		
		mEnabled = true;
	}
	
	/**
	 * Only the well's touch handler reads this flag; the buttons react regardless.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}
	
	
	//
	// HeloListener interface.
	//
	/**
	 * Invoked when the throttle was changed
	 * 
	 * @param newValue the new throttle value in range 0.0..1.0
	 */
	public void throttleChanged(float newValue){}
	
	/**
	 * Invoked when the pitch was changed
	 * 
	 * @param newValue the new pitch value in range -1.0...1.0
	 */
	public void pitchChanged(float newValue)
	{
		// Pitch drives the vertical axis; this does not notify the listener, so no loop forms back
		// to the listener.
		yValue = newValue;
		updateThumbFrame(false);
	}
	
	/**
	 * Invoked when the yaw was changed
	 * 
	 * @param newValue the new yaw value in range -1.0...1.0
	 */
	public void yawChanged(float newValue)
	{
		// Yaw drives the horizontal axis of the thumb.
		xValue = newValue;
		updateThumbFrame(false);
	}

	@Override
	public void stoppedAutolanding() {
		
	}
	@Override
	public void startedAutolanding() {
		
	}
}
