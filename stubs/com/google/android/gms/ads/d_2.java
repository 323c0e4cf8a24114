// Stand-in for Google Mobile Ads' banner view (no ad network here): an empty view whose every
// load reports "no fill" to its listener, as e_2 does.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class d_2 extends View {
    private a_2 listener;

    public d_2(Context context) {
        super(context);
    }

    public void setAdUnitId(String unitId) {}

    public void setAdSize(c_2 size) {}

    public void setAdListener(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad: there is no ad server, so the load fails. */
    public void a(b_2 request) {
        e_2.fail(listener);
    }

    /** Destroys the banner. */
    public void a() {}
}
