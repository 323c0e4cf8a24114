// Stand-in for Google Analytics' entry point (no analytics server here): hands out trackers that
// send nothing.
package com.google.b.a.a;

import android.content.Context;

public class u {
    private static final u instance = new u();

    public static u a(Context context) {
        return instance;
    }

    /** The tracker for a tracking id. */
    public ai a(String trackingId) {
        return new ai();
    }
}
