// Stand-in for Google Mobile Ads' banner view (no ad network here): an empty view whose every
// load reports "no fill" to its listener, as InterstitialAd does.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String unitId) {}

    public void setAdSize(AdSize size) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** There is no ad server, so the load fails. */
    public void loadAd(AdRequest request) {
        InterstitialAd.fail(listener);
    }

    public void destroy() {}
}
