// Stand-in for AdMob's AdRequest (no ad network here): an empty request made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code of a load that no ad fills. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
