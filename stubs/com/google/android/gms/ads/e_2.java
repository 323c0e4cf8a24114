// Stand-in for Google Mobile Ads' interstitial (no ad network here): every load reports "no fill"
// to its listener, later on the main thread as the network's answer would, so nothing is ever
// loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class e_2 {
    static final int ERROR_NO_FILL = 3;
    private a_2 listener;

    public e_2(Context context) {}

    /** Sets the ad unit id. */
    public void a(String unitId) {}

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad: there is no ad server, so the load fails. */
    public void a(b_2 request) {
        fail(listener);
    }

    static void fail(final a_2 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.a(ERROR_NO_FILL);
            }
        });
    }

    /** Shows the ad if one is loaded; none ever is. */
    public void a() {}
}
