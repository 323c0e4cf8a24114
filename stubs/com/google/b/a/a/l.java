// Stand-in for Google Analytics' activity tracker (no analytics server here): start and stop of
// an activity are reported to nobody.
package com.google.b.a.a;

import android.app.Activity;
import android.content.Context;

public class l {
    private static final l instance = new l();

    public static l a(Context context) {
        return instance;
    }

    /** The activity started. */
    public void a(Activity activity) {}

    /** The activity stopped. */
    public void b(Activity activity) {}
}
