// Stand-in for Google Mobile Ads' ad size (no ad network here): only the size that the app asks for.
package com.google.android.gms.ads;

public class c_2 {
    public static final c_2 g = new c_2();
}
