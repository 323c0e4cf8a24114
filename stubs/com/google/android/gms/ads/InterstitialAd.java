// Stand-in for Google Mobile Ads' interstitial (no ad network here): every load reports "no fill"
// to its listener, later on the main thread as the network's answer would, so nothing is ever
// loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    static final int ERROR_NO_FILL = 3;
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String unitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** There is no ad server, so the load fails. */
    public void loadAd(AdRequest request) {
        fail(listener);
    }

    static void fail(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(ERROR_NO_FILL);
            }
        });
    }

    /** Shows the ad if one is loaded; none ever is. */
    public void show() {}
}
