// Stand-in for the Google Mobile Ads SDK: an AdMob banner view of one size.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /** Null until set. */
    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void loadAd(AdRequest request) {
        load(request, adSize != null);
    }
}
