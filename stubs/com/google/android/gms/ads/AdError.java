// Stand-in for the ad network's error: a message that says why no ad came.
package com.google.android.gms.ads;

/**
 * The SDK's error also carries a code and a domain; this one keeps only a message.
 */
public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
