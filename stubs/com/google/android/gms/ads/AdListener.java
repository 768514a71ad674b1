// Stand-in for the ad network's banner listener: the stand-in banner never loads an ad.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is here; the SDK's listener also has onAdFailedToLoad and other callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
