/*
 * Builds a control panel from a JSON description. The help, done, settings and land buttons are
 * wired to a CenterPanelListener, and the three record buttons drive the HeloAudioGenerator held
 * by the BaseActivity. Pressing a ready record button schedules a delete on a shared single-thread
 * executor. Releasing the button cancels that delete and then records, plays or stops according to
 * the maneuver's state. The generator reports state changes through a Handler, which updates
 * button icons, the progress bar and the status scroll view's page. bMeterShowing tracks that page
 * so the page is only changed when needed.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTArrayImageView;
import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTProgressBar;
import com.tortavio.gtuitoolkit.GTScrollView;
import com.tortavio.gtuitoolkit.GTTiledImageView;
import com.tortavio.gtuitoolkit.GTView;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterPanel extends GTView implements HeloAudioGenerator.HeloListener {

	private static final String TAG = "CenterPanel";
    private static final boolean D = false;
	private BaseActivity mBaseActivity;
	
	/**
	 * pip is an optional bitmap drawn over recordingView in doDraw. pipOffset is the vertical step
	 * per page and currentPage is set from recordingView's page changes.
	 */
	private Bitmap pip;
	private int pipX;
	private int pipY;
	private int pipOffset;
	private int currentPage;

	private GTTiledImageView connectionstatus;
	private GTTiledImageView controlicon;
	private GTTiledImageView experticon;
	private GTLabel channelLabel;

	private GTProgressBar progressBar;
	private GTScrollView statusView;
	private GTArrayImageView  maneuverstatus;

	/**
	 * Tile indices passed to GTArrayButton.setShownIndex for the record buttons.
	 */
	private static final int ICON_RECORD = 0;
	private static final int ICON_STOP = 1;
	private static final int ICON_PLAY = 2;

	/**
	 * Each method is called from the matching button's onRelease, and only while a listener is
	 * set.
	 */
	public interface CenterPanelListener {
		public void OnHelpButtonTouched();
		public void OnDoneButtonTouched();
		public void OnSettingsButtonTouched();
		public void OnLandButtonTouched();
	}

	private HeloAudioGenerator mAudioGenerator;

	// Maneuver indices of the three record buttons
	private static final int MANEUVER_1 = 0;
	private static final int MANEUVER_2 = 1;
	private static final int MANEUVER_3 = 2;

    /**
     * deleteWorker is static, so every panel shares its one thread. maneuverDeleters holds the
     * pending delete for each maneuver index, and null means none is pending.
     */
    private final static int kManeuverDeleteTime = 2; // time in seconds
	private final static ScheduledExecutorService deleteWorker = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?>[] maneuverDeleters = new ScheduledFuture<?>[HeloAudioGenerator.kNumManeuvers];

	/**
	 * Runs on deleteWorker's thread once the delay ends. It deletes the maneuver, calls
	 * cancelPress on the button, logs the index and returns the status view to page 0. Its slot in
	 * maneuverDeleters is left set, and a later cancel of that finished future has no effect.
	 */
	private class ManeuverDeleter implements Runnable {
		int maneuverIndex;
		GTArrayButton button;

		public ManeuverDeleter(int inIndex, GTArrayButton inButton) {
			maneuverIndex = inIndex;
			button = inButton;
		};

		public void run() {
			mAudioGenerator.deleteManeuverAtIndex(maneuverIndex);
			button.cancelPress();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("Index", "" + maneuverIndex);
			FlurryAgent.logEvent("Control: Delete Maneuver", parameters);
			statusView.setCurrentPage(0,true);
			bMeterShowing = false;
		}    			
	};

	/**
	 * Sets the three button icons from the generator's current maneuver states: empty shows
	 * record, waiting, recording and playback show stop, and ready shows play. Any other state
	 * leaves the icon unchanged.
	 */
	private void setManeuverButtons() {
		for (int i = 0; i < HeloAudioGenerator.kNumManeuvers; i++) {
			// Maneuver indices start at 0 but button names start at 1, so index 0 looks up
			// "recordbutton1".
			int b = i + 1;
			GTArrayButton button = (GTArrayButton)findViewByName("recordbutton" + b);
			switch (mAudioGenerator.stateOfManeuverAtIndex(i)) {
			case HeloAudioGenerator.eManeuverState_Empty:
				button.setShownIndex(ICON_RECORD);
				break;
			case HeloAudioGenerator.eManeuverState_WaitingToRecord:
			case HeloAudioGenerator.eManeuverState_Recording:
			case HeloAudioGenerator.eManeuverState_Playback:
				button.setShownIndex(ICON_STOP);
				break;
			case HeloAudioGenerator.eManeuverState_Ready:
				button.setShownIndex(ICON_PLAY);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * True while statusView is on page 1, the meter page. The handler compares against it so the
	 * page is only set on a change.
	 */
	private boolean bMeterShowing = false;


	
	/**
	 * The context must be a BaseActivity, since it is cast to one here. desc must hold every
	 * key read below; only "pip" and "scrollview" are optional.
	 */
	public CenterPanel(Context c, JSONObject desc) throws JSONException {
		// x and y are read directly, while width and height go through GTAssetManager.getInt.
		super(c, desc.getInt("x"), desc.getInt("y"), GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height")); 
		
		mBaseActivity = (BaseActivity)c; 
		mName = TAG;
		
		if (desc.has("pip")) {
			JSONObject pipJSON = desc.getJSONObject("pip");
			if (pipJSON != null) {
				pip = loadBitmap(pipJSON.getString("filename"), false);
				pipX = GTAssetManager.getInt(pipJSON, "x");
				pipY = GTAssetManager.getInt(pipJSON, "y");
				pipOffset = GTAssetManager.getInt(pipJSON, "height");
			}
		}
		
		// Background
		GTImageView bg = new GTImageView(mContext, desc.getJSONObject("background"));
		addChild(bg);
		
		// Help Button
		GTButton help = new GTButton(mContext, desc.getJSONObject("helpbutton")) {
			public void onRelease() {
				if (CenterPanel.this.listener != null) CenterPanel.this.listener.OnHelpButtonTouched();
			}
		};
		addChild(help);
		
		// Done Button
		GTButton done = new GTButton(mContext, desc.getJSONObject("donebutton")) {
			public void onRelease() {
				if (CenterPanel.this.listener != null) CenterPanel.this.listener.OnDoneButtonTouched();
			}
		};
		addChild(done);
		
		// Version Label
		String versionString = "v" + getBaseActivity().getVersionName();
		JSONObject verLabel = desc.getJSONObject("versionlabel");
		// Under int scaling, a fontSize of 20 becomes 30.0 and the label moves 15 left and 15
		// down. The edits are put into the object held by desc itself, so building again from the
		// same desc scales the label again.
		if (GTAssetManager.isIntScaling()) {
			float value = verLabel.getInt("fontSize");
			value *= 1.5f;
			verLabel.put("fontSize", value);
			verLabel.put("x", verLabel.getInt("x") - 15);
			verLabel.put("y", verLabel.getInt("y") + 15);
		}
		GTLabel versionLabel = new GTLabel(mContext, verLabel);
		versionLabel.setText(versionString);
		addChild(versionLabel);
		
		// Status Meters		
		GTImageView status = new GTImageView(mContext, desc.getJSONObject("status")); 
		addChild(status);
		// Paging lets setCurrentPage switch between page 0 and the meter page 1.
		statusView = new GTScrollView(mContext, desc.getJSONObject("statusscrollview"));
		statusView.clearHandlesTouchEvents();
		statusView.setPagingEnabled(true);
		GTView statusContentView = GTView.createView(mContext, desc.getJSONObject("statuscontentview"));
		statusView.setContentView(statusContentView);
		addChild(statusView);
				
		// Each cast requires the described view with that name to be of that type, otherwise
		// construction fails with ClassCastException.
		connectionstatus = (GTTiledImageView) findViewByName("connectionstatus");
		connectionstatus.setShownTile(0);
		
		controlicon = (GTTiledImageView) findViewByName("controlicon");
		controlicon.setShownTile(mBaseActivity.getMotionControl() ? 1 : 0);
		
		experticon = (GTTiledImageView) findViewByName("experticon");
		experticon.setShownTile(mBaseActivity.getExpertMode() ? 1 : 0); 
		
		channelLabel = (GTLabel) findViewByName("channellabel");
		// Channel 0 shows "A", and channel 2 shows "C".
		channelLabel.setText(String.valueOf((char) ('A' + mBaseActivity.getChannel())));
		
		maneuverstatus = (GTArrayImageView) findViewByName("maneuverstatus");
		progressBar = (GTProgressBar) findViewByName("progressbar");
		
		GTView parent;
		GTView contentsView = null;
		// With "scrollview", the record buttons come from contentview inside a paging scroll view
		// whose page moves the pip. Otherwise the three buttons and the flightplans label are
		// added directly. parent is where the buttons are then looked up.
		if (desc.has("scrollview")) {
			// Maneuver Record Buttons
			recordingView = new GTScrollView(mContext, desc.getJSONObject("scrollview"))
			{
				protected void OnPageChanged(int newpage) {
					CenterPanel.this.currentPage = newpage;
				}
			};

			contentsView = GTView.createView(mContext, desc.getJSONObject("contentview"));
			parent = contentsView;
		} else {
			final GTArrayButton rb1 = new GTArrayButton(mContext, desc.getJSONObject("recordbutton1"));
			addChild(rb1);
			
			final GTArrayButton rb2 = new GTArrayButton(mContext, desc.getJSONObject("recordbutton2"));
			addChild(rb2);
			
			final GTArrayButton rb3 = new GTArrayButton(mContext, desc.getJSONObject("recordbutton3"));
			addChild(rb3);
			
			final GTLabel fp = new GTLabel(mContext, desc.getJSONObject("flightplans"));
			addChild(fp);
			
			parent = this;
		}

		// For each button, a press starts the delete timer. A release inside cancels that timer
		// and then acts, and a release outside only cancels. The first argument is the maneuver
		// index.
		final GTArrayButton recordbutton1 = (GTArrayButton)parent.findViewByName("recordbutton1");
		recordbutton1.setListener(new GTArrayButton.ButtonListener() {
			@Override
			public void OnPress() {
				startManeuverDelete(MANEUVER_1, recordbutton1);
			}

			@Override
			public void OnRelease() {
				handleRecordButton(MANEUVER_1, recordbutton1);
			}

			@Override
			public void OnReleaseOutside() {
    			cancelManeuverDelete(MANEUVER_1);
 			}
		});

		
		final GTArrayButton recordbutton2 = (GTArrayButton)parent.findViewByName("recordbutton2");
		recordbutton2.setListener(new GTArrayButton.ButtonListener() {
			@Override
			public void OnPress() {
				startManeuverDelete(MANEUVER_2, recordbutton2);
			}

			@Override
			public void OnRelease() {
				handleRecordButton(MANEUVER_2, recordbutton2);
			}

			@Override
			public void OnReleaseOutside() {
    			cancelManeuverDelete(MANEUVER_2);
 			}
		});
		
		final GTArrayButton recordbutton3 = (GTArrayButton)parent.findViewByName("recordbutton3");
		recordbutton3.setListener(new GTArrayButton.ButtonListener() {
			@Override
			public void OnPress() {
				startManeuverDelete(MANEUVER_3, recordbutton3);
			}

			@Override
			public void OnRelease() {
				handleRecordButton(MANEUVER_3, recordbutton3);
			}

			@Override
			public void OnReleaseOutside() {
				cancelManeuverDelete(MANEUVER_3);
			}
		});
		
		// recordingView is only non-null in the "scrollview" layout, so only that layout gets the
		// recording overlay.
		if (recordingView != null) {
			recordingView.setContentView(contentsView);
			recordingView.setPagingEnabled(true);
			addChild(recordingView);
			
			// Recording flash
			GTImageView recordingOverlay = new GTImageView(mContext, desc.getJSONObject("recordingoverlay"));
			addChild(recordingOverlay);
		}
				
		// Settings button
		GTButton settings = new GTButton(mContext, desc.getJSONObject("settingsbutton")) {
			public void onRelease() {
				if (CenterPanel.this.listener!=null) CenterPanel.this.listener.OnSettingsButtonTouched();
			}		
		};					
		addChild(settings); 
		
		// Autoland button
		GTButton autoland = new GTButton(mContext, desc.getJSONObject("landbutton")) { 
			public void onRelease() {
				if (CenterPanel.this.listener!=null) CenterPanel.this.listener.OnLandButtonTouched();
			}
		};
		addChild(autoland);
		
		// A Handler made without a Looper binds to the constructing thread's Looper. State changes
		// are therefore handled on that thread, and the constructor must run on a thread that has
		// one.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				HeloAudioGenerator audioGenerator;
				int maneuverIndex, maneuverState;
				
				switch (message.what) {
				// The message carries the generator in obj, the maneuver index in arg1 and its new
				// state in arg2.
				case HeloAudioGenerator.RECORDING_STATE_CHANGE:
					audioGenerator = (HeloAudioGenerator)message.obj;
					maneuverIndex = message.arg1;
					maneuverState = message.arg2;
					// arg1 is 0-based, so the button name adds 1.
					GTArrayButton button = (GTArrayButton)findViewByName("recordbutton" + (maneuverIndex+1));
					boolean meterActive = false;
					boolean buttonEnabled = true;
			        // Example: WaitingToRecord sets meterActive, so the page flips to 1; Recording
			        // then keeps page 1; Ready leaves meterActive false and flips back to 0. A
			        // state not listed leaves the icon and the bar unchanged.
			        switch (maneuverState) {
			        case HeloAudioGenerator.eManeuverState_Empty:
			        	button.setShownIndex(ICON_RECORD);
			        	break;
			        case HeloAudioGenerator.eManeuverState_Ready:
			        	button.setShownIndex(ICON_PLAY);
			        	break;
			        // Waiting for the first recorded value: the bar restarts and the meter shows index
			        // 0.
			        case HeloAudioGenerator.eManeuverState_WaitingToRecord:
			        	progressBar.resetProgress();
			        	button.setShownIndex(ICON_STOP);
			        	// Start Meter Filler
			        	maneuverstatus.setShownIndex(0);
			        	meterActive = true ;
			        	break;
			        // Recording fills the bar over the generator's maximum maneuver length without a
			        // reset.
			        case HeloAudioGenerator.eManeuverState_Recording:
			        	progressBar.fillProgressInTime(audioGenerator.maxManeuverLength());
			        	// Record filler continues
			        	meterActive = true;
			        	break;
			        // Playback fills the bar over this maneuver's own length, and the button stays
			        // disabled while autolanding.
			        case HeloAudioGenerator.eManeuverState_Playback:
			        	progressBar.resetProgress();
			        	progressBar.fillProgressInTime(audioGenerator.lengthOfManeuverAtIndex(maneuverIndex));
			        	button.setShownIndex(ICON_STOP);
			        	maneuverstatus.setShownIndex(2);
			        	buttonEnabled = !audioGenerator.isAutolanding; 
			        	meterActive = true;
			    		break;
			        }
			        // Every state other than playback re-enables the button.
			        button.setEnabled(buttonEnabled);
					// Waiting, recording and playback want the meter page, while empty and ready
					// want page 0.
					// setCurrentPage runs only on a change.
					if (meterActive != bMeterShowing) {
						statusView.setCurrentPage(meterActive ? 1 : 0, true);
						bMeterShowing = meterActive;
					}
					// Marks the panel for redraw after the icon, bar or page changed.
					setDirty();
					break;
				}
			}
		};
		
		// The panel uses the activity's generator instance and registers the handler on it.
		// setManeuverButtons then matches the icons to maneuvers that already exist.
		mAudioGenerator = mBaseActivity.mAudioGenerator;
		mAudioGenerator.setRecordingStateHandler(handler);
		setManeuverButtons();
	}
	
	/**
	 * Only a ready maneuver can be deleted. The bar fills over the same time as the
	 * timer, kManeuverDeleteTime × 1000 = 2000 ms, while maneuverstatus shows index 1.
	 */
	private void startManeuverDelete(int maneuverIndex, GTArrayButton button) {
		// In any other state the press does nothing here, but the release is still handled.
		if (mAudioGenerator.stateOfManeuverAtIndex(maneuverIndex) == HeloAudioGenerator.eManeuverState_Ready) {
			// start timer. when it expires, ManeuverDeleter runs.
			maneuverDeleters[maneuverIndex] = deleteWorker.schedule( new ManeuverDeleter(maneuverIndex, button), kManeuverDeleteTime, TimeUnit.SECONDS);
			maneuverstatus.setShownIndex(1);
        	progressBar.resetProgress();
        	// Example: 2 s gives a fill time of 2000 ms, so the bar finishes as the deleter runs.
        	progressBar.fillProgressInTime(kManeuverDeleteTime * 1000);
        	if (!bMeterShowing) {
        		statusView.setCurrentPage(1,true);
        		bMeterShowing = true;
        	}
		}		
	}
	
	/**
	 * Returns the status view to page 0 whether or not a timer was pending. cancel(false) does not
	 * interrupt a deleter that is already running.
	 */
	private void cancelManeuverDelete(int maneuverIndex) {
		// cancel delete timer
		if (maneuverDeleters[maneuverIndex] != null) {
			maneuverDeleters[maneuverIndex].cancel(false);
			maneuverDeleters[maneuverIndex] = null;
		}
		statusView.setCurrentPage(0, true);
		bMeterShowing = false;
	}
	
	/**
	 * Cancelling first means a release within kManeuverDeleteTime stops the delete. Then an empty
	 * slot starts recording, a ready one starts playback, playback stops, and waiting or recording
	 * stops recording.
	 */
	private void handleRecordButton(int maneuverIndex, GTArrayButton button) {
		cancelManeuverDelete(maneuverIndex);
		switch (mAudioGenerator.stateOfManeuverAtIndex(maneuverIndex)) {
		// parameters is declared in this case and reused by the Ready case, because a switch
		// shares one scope.
		case HeloAudioGenerator.eManeuverState_Empty:
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("Index", "" + maneuverIndex);			
			FlurryAgent.logEvent("Control: Record Maneuver", parameters);
			
			mAudioGenerator.beginManeuverRecordingAtIndex(maneuverIndex);
			break;
		case HeloAudioGenerator.eManeuverState_Ready:
			parameters = new HashMap<String, String>();
			parameters.put("Index", "" + maneuverIndex);
			FlurryAgent.logEvent("Control: Play Maneuver", parameters);
			mAudioGenerator.beginManeuverPlaybackAtIndex(maneuverIndex);
			break;
		case HeloAudioGenerator.eManeuverState_Playback:
			mAudioGenerator.stopManeuverPlaybackAtIndex(maneuverIndex);
			break;
		case HeloAudioGenerator.eManeuverState_WaitingToRecord:
		case HeloAudioGenerator.eManeuverState_Recording:
			mAudioGenerator.stopManeuverRecording();
			break;
		}
	}

	/**
	 * Children are drawn first with bAll forced to true, so the pip lands on top. Because the
	 * pip's position is taken from recordingView, a description with "pip" also needs
	 * "scrollview".
	 */
	public void doDraw(Canvas c, boolean bAll) {
		super.doDraw(c, true);
		if (pip != null) {
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			// Example: with pipY 10 and pipOffset 50 on page 1, the pip is drawn at
			// recordingView.mY + 60.
			c.drawBitmap(pip,recordingView.mX + pipX, recordingView.mY + pipY + (currentPage * pipOffset), paint);
		}
	}
	
	public void channelChanged(int newChannel) {
		channelLabel.setText(String.valueOf((char) ('A' + newChannel)));
	}
	
	public void headphoneChanged(boolean bPluggedIn) {
		connectionstatus.setShownTile(bPluggedIn ? 1 : 0);
		setDirty();
	}
	
	public void controlChanged(boolean bMotion) {
		controlicon.setShownTile(bMotion?1:0); 
		setDirty();
	}
	
	public void expertChanged(boolean bExpert) {
		experticon.setShownTile(bExpert?1:0);
		setDirty();
	}
	
	private GTScrollView recordingView;
	
	private CenterPanelListener listener = null;
	public void setCenterPanelListener(CenterPanelListener listener) {
		this.listener = listener;
	}

	/**
	 * The panel takes no action on these generator events.
	 */
	@Override
	public void stoppedAutolanding() {
	}

	@Override
	public void startedAutolanding() {
	}

	@Override
	public void throttleChanged(float newValue) {
	}

	@Override
	public void pitchChanged(float newValue) {
	}

	@Override
	public void yawChanged(float newValue) {
	}
	
	/**
	 * Shows the volume, with a leading space, in the label named "versionlabel", replacing the
	 * version text.
	 */
	public void volumeChanged(int newValue) {
		GTLabel versionLabel = (GTLabel)findViewByName("versionlabel");
		versionLabel.setText(" " + newValue);		
	}
	
}
