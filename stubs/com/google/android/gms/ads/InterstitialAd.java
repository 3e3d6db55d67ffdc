// Stand-in for AdMob's InterstitialAd (no ad network here). A load fails with no fill, unless a
// test has asked for a blank ad: then it loads, and show() closes it at once. The answer is posted
// to the main looper, as the real ad answers after loadAd returns.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static boolean blankAds;
    private AdListener listener;

    /** For tests only: whether later loads serve a blank ad instead of failing with no fill. */
    public static void setBlankAdsForTest(boolean on) {
        blankAds = on;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean loaded = blankAds;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (loaded)
                    listener.onAdLoaded();
                else
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        listener.onAdClosed();
    }
}
