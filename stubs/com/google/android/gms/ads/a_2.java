// Stand-in for Google Mobile Ads' ad listener (no ad network here): the callbacks that the app
// overrides, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class a_2 {
    /** An ad loaded. */
    public void a() {}

    /** An ad failed to load, with its error code. */
    public void a(int error) {}

    /** An ad opened. */
    public void b() {}

    /** An ad closed. */
    public void c() {}

    /** The user left the app from an ad. */
    public void d() {}
}
