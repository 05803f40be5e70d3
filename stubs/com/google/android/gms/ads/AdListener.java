// Stand-in for Google Play services' ad listener (served by no registry here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
