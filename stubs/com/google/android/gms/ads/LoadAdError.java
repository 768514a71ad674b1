// Stand-in for the ad network's load error, the one answer the stand-in interstitial gives.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
