// Stand-in for Google Play services' banner view (served by no registry here): it fetches no ad,
// and serves each request by telling its listener, later on the main thread, that the ad loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        post(() -> adListener.onAdLoaded());
    }
}
