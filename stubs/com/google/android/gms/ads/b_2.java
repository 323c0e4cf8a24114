// Stand-in for Google Mobile Ads' ad request (no ad network here), built by new b_2.a().a().
package com.google.android.gms.ads;

public class b_2 {
    /** The request builder. */
    public static class a {
        public b_2 a() {
            return new b_2();
        }
    }
}
