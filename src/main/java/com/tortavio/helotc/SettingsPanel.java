package com.tortavio.helotc;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTCheckbox;
import com.tortavio.gtuitoolkit.GTGrouping;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTMutualButtons;
import com.tortavio.gtuitoolkit.GTScrollView;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings panel whose frame comes from the "x", "y", "width" and "height" of its JSON
 * description. Each control is built from a named sub-object, starts at the activity's current
 * value, and has a listener that writes changes straight back to the BaseActivity. With a
 * "scrollview" entry the controls go into a separate content view, which is placed in the scroll
 * view at the end; otherwise they are added to the panel itself. willBeShown re-syncs the product
 * and expert controls.
 */
public class SettingsPanel extends GTView {
	@SuppressWarnings("unused")
	private static final String TAG = "SettingsPanel";
	@SuppressWarnings("unused")
	private static final boolean D = false;
	
	private BaseActivity mBaseActivity;
	/**
	 * Kept as fields because willBeShown re-syncs them from the activity.
	 */
	private GTMutualButtons heloButtons;
	private GTCheckbox expertCheckbox;

	private GTScrollView scrollView;
	
		
	public SettingsPanel(Context context, JSONObject desc) throws JSONException {

		super(context, GTAssetManager.getInt(desc, "x"), 
				GTAssetManager.getInt(desc, "y"), 
				GTAssetManager.getInt(desc, "width"), 
				GTAssetManager.getInt(desc, "height"));
		
		this.mBaseActivity = (BaseActivity) context;
		this.mName = desc.getString("name");
		
		GTView contentView;

		// A "contentview" entry is required whenever "scrollview" is present.
		if ( desc.has("scrollview") == true ) {
			scrollView = new GTScrollView(this.mContext, desc.getJSONObject("scrollview") );
			// Paging stays off while the content is assembled and is turned on only after
			// setContentView.
			scrollView.setPagingEnabled(false);
			contentView = GTView.createView(mContext, desc.getJSONObject("contentview"));
		} else {
			contentView = this;
		}
			
		// Always added to the panel itself and before the scroll view, so it sits beneath the
		// scrolling content.
		GTImageView bg = new GTImageView(this.mContext, desc.getJSONObject("background"));
		this.addChild(bg);
          
		GTLabel channelLabel = new GTLabel(this.mContext, desc.getJSONObject("channelLabel"));
		contentView.addChild(channelLabel);
		
		GTMutualButtons channelButtons = new GTMutualButtons(this.mContext, desc.getJSONObject("channelButtons"));
		channelButtons.setListener(new GTMutualButtons.MutualButtonsListener() {
			@Override
			public void OnChoiceChanged(int choice, int oldChoice) {
				mBaseActivity.setChannel(choice);
			}
		});
		
		int channel = mBaseActivity.getChannel();
		channelButtons.setChosenButton(channel);
		contentView.addChild(channelButtons);
		
		if ( desc.has("controlButtons") == true ) {
		
			GTMutualButtons controlButtons = new GTMutualButtons(this.mContext, desc.getJSONObject("controlButtons"));
			controlButtons.setListener(new GTMutualButtons.MutualButtonsListener() {	
				@Override
				public void OnChoiceChanged(int choice, int oldChoice) {
					// Choice 0 means motion control on and 1 means off; the initial choice below
					// maps back the same way.
					mBaseActivity.setMotionControl(choice == 0);		// left equals true
				}
			});
			controlButtons.mDisabled = false;
			int controlChoice = mBaseActivity.getMotionControl()?0:1;	// leftTilt equals 0
			controlButtons.setChosenButton(controlChoice);
			contentView.addChild(controlButtons);
		}
			
		// Its initial choice is not set here; willBeShown selects it from the current product
		// type.
		heloButtons = new GTMutualButtons(this.mContext, desc.getJSONObject("heloButtons"));
		heloButtons.setListener(new GTMutualButtons.MutualButtonsListener() {	
			@Override
			public void OnChoiceChanged(int choice, int oldChoice) {
				// Only choices 0 and 1 map to a product type; any other index is ignored.
				switch (choice) {
				case 0:
					mBaseActivity.setProductType(HeloAudioGenerator.kProductType_Classic);
					break;
				case 1:
					mBaseActivity.setProductType(HeloAudioGenerator.kProductType_Missiles);
					break;
				default:
					break;
				}
			}
		});
		heloButtons.mDisabled = false;
		contentView.addChild(heloButtons);
		
		GTGrouping groupingView = new GTGrouping(mContext, desc.getJSONObject("groupingView"));
		contentView.addChild(groupingView);
		
		// The invert, throttle and expert checkboxes are used without null checks and must exist
		// in "groupingView"; only lockCheckbox is optional.
		GTCheckbox invertCheckbox = (GTCheckbox) groupingView.findViewByName("invertCheckbox");
		invertCheckbox.setOn( mBaseActivity.getInvertPitch() );
		invertCheckbox.setListener(new GTCheckbox.GTCheckboxListener() {
			@Override
			public void OnValueChanged(boolean bOn) {
				mBaseActivity.setInvertPitch(bOn);
			}
		});
		
		GTCheckbox throttleCheckbox = (GTCheckbox) groupingView.findViewByName("throttleCheckbox");
		throttleCheckbox.setOn( mBaseActivity.getThrottleOnRight() );
		throttleCheckbox.setListener(new GTCheckbox.GTCheckboxListener() {
			@Override
			public void OnValueChanged(boolean bOn) {
				mBaseActivity.setThrottleOnRight(bOn);
			}
		});
			
		expertCheckbox = (GTCheckbox) groupingView.findViewByName("expertCheckbox");
		expertCheckbox.setOn( mBaseActivity.getExpertMode() );
		expertCheckbox.setListener(new GTCheckbox.GTCheckboxListener() {
			@Override
			public void OnValueChanged(boolean bOn) {
				mBaseActivity.setExpertMode(bOn);
			}
		});
		
		GTCheckbox lockCheckbox = (GTCheckbox) groupingView.findViewByName("lockCheckbox");
		if ( lockCheckbox != null ) {
			lockCheckbox.setOn( mBaseActivity.getLockScreenOrientation() );
			lockCheckbox.setListener(new GTCheckbox.GTCheckboxListener() {
				@Override
				public void OnValueChanged(boolean bOn) {
					mBaseActivity.setLockScreenOrientation(bOn);
				}
			});
		}
		
		// Runs last so the scroll view receives the fully built content.
		if ( scrollView != null ) {
			scrollView.setContentView(contentView);
			scrollView.setPagingEnabled(true);
			addChild(scrollView);
		}
	}
	
	public void willBeShown() {
			
		if ( scrollView != null ) {
			// Returns the scroll view to its first page each time the panel is shown.
			scrollView.setCurrentPage(0, false);
		}
		
		// The product type can change elsewhere, for example through ProductSelector, so the
		// buttons are re-selected here; an unknown type leaves the current choice unchanged.
		switch( mBaseActivity.getProductType() ) {
		case HeloAudioGenerator.kProductType_Classic:
			heloButtons.setChosenButton(0);
			break;
		case HeloAudioGenerator.kProductType_Missiles:
			heloButtons.setChosenButton(1);
			break;
		default:
			break;	
		}

		expertCheckbox.setOn( mBaseActivity.getExpertMode() );
	}

}
