/*
 * Builds a help popup from a JSON description. Each "views" entry becomes a child view, and the
 * "donebutton" closes the popup. It draws the same gray gradient as the connection popup.
 */
package com.tortavio.helotc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertView extends GTPopup {
    //members
    private static final String TAG="ExpertView";
    private static final boolean D=false;

    //functions
    public ExpertView(Context c, JSONObject desc) throws JSONException {
        super(c,desc);

        //view objects
        JSONArray views=desc.getJSONArray("views");
        for (int i=0;i<views.length();i++) {
            JSONObject aViewDesc=views.getJSONObject(i);
            GTView aView=GTView.createView(mContext,aViewDesc);
            addChild(aView);
        }

        // The description must include a view named "donebutton", and the cast assumes that view
        // is a GTButton.
        GTButton doneButton=(GTButton)findViewByName("donebutton");
        doneButton.setListener(new GTButton.ButtonListener() {
            public void OnRelease() {
                closeMe();
            }
        });
    }

    /**
     * The background is painted first, and super.doDraw then draws the children on top of it.
     */
    public void doDraw(Canvas c, boolean bAll) {
        int startColor=Color.HSVToColor(new float[]{0,0,.95f});
        int endColor=Color.HSVToColor(new float[]{0,0,.75f});
        drawGradientBackground(c,startColor,endColor);

        super.doDraw(c,bAll);
    }
}
