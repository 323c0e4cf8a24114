// Stand-in for Google Mobile Ads' ad size (no ad network here): only the size that the app asks for.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
