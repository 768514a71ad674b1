// Stand-in for the ad network's banner view: there is no ad network in this build, so no ad ever
// loads, the listener is never called and the banner keeps the visibility its layout gives it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * These are empty here, whereas the SDK's view pauses, resumes and releases its ad.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
