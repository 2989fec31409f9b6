/*
 * Builds a popup from a JSON description and uses it to prompt for a headphone connection. Each
 * entry of the "views" array becomes a child view. The "connected" image shows the plug state, and
 * there are buttons to open a product page or to dismiss. shouldPresent reads the activity's
 * bPluggedIn flag. headphoneChanged updates the image and closes the popup itself once a plug-in
 * is reported while bStillShowing is still set.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTArrayImageView;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceView extends GTPopup {
    //members
    private static final String TAG="DeviceView";
    private static final boolean D=false;
    private BaseActivity mBaseActivity;
    private boolean bStillShowing;
    private GTArrayImageView connectImageView;

    //functions
    public DeviceView(Context c, JSONObject desc) throws JSONException {
        super(c,desc);
        // The Context must be a BaseActivity or this cast throws; shouldPresent later reads its
        // bPluggedIn flag.
        mBaseActivity=(BaseActivity)c;
        bStillShowing=true;

        //view objects
        JSONArray views=desc.getJSONArray("views");
        // Children are created and added in array order; the lookups below expect views named
        // "connected", "learnmore" and "dismiss" among them.
        for (int i=0;i<views.length();i++) {
            JSONObject aViewDesc=views.getJSONObject(i);
            GTView aView=GTView.createView(mContext,aViewDesc);
            addChild(aView);
        }

        connectImageView=(GTArrayImageView)findViewByName("connected");
        // Index 1 is the unplugged image under headphoneChanged's mapping (plugged 0, unplugged
        // 1), so the popup opens showing not connected.
        connectImageView.setShownIndex(1);

        GTButton learnMoreButton=(GTButton)findViewByName("learnmore");
        learnMoreButton.setListener(new GTButton.ButtonListener() {
            public void OnRelease() {
                FlurryAgent.logEvent("Nav: Learn more (connect)");
                Uri uriUrl = Uri.parse("http://www.vendor.example/product");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                mContext.startActivity(launchBrowser);
            }
        });

        GTButton dismissButton=(GTButton)findViewByName("dismiss");
        dismissButton.setListener(new GTButton.ButtonListener() {
            public void OnRelease() {
                FlurryAgent.logEvent("Nav: Connect manual dismiss");
                closeMe();
            }
        });
    }

    public boolean shouldPresent() {
        boolean result=true;

        // The popup is offered only while nothing is plugged in.
        if(mBaseActivity.bPluggedIn)
            result=false;

        return result;
    }

    public void headphoneChanged(boolean bPluggedIn) {
        connectImageView.setShownIndex(bPluggedIn?0:1);

        // The lock makes the check and clear of bStillShowing one step, so two concurrent plug-in
        // reports cannot both dismiss the popup.
        synchronized (this) {
            if(bPluggedIn && bStillShowing) {
                bStillShowing=false;
                FlurryAgent.logEvent("Nav: Connect auto dismiss");
                getEngine().dismissPopup(this);
            }
        }
    }

    public void doDraw(Canvas c, boolean bAll) {
        // Hue and saturation 0 give grays, so the background runs from value .95 to .75, light
        // gray to a darker gray, painted before super.doDraw draws the children over it.
        int startColor=Color.HSVToColor(new float[]{0,0,.95f});
        int endColor=Color.HSVToColor(new float[]{0,0,.75f});
        drawGradientBackground(c,startColor,endColor);

        super.doDraw(c,bAll);
    }
}
