// Stand-in for Google Mobile Ads (not served here): AdRequest and its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    /** The code of a request that was answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest(Builder builder) {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
