// Stand-in for Google Mobile Ads' ad request (no ad network here), built by
// new AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
