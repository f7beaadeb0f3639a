// Stand-in for the Google Mobile Ads SDK: an Ad Manager banner view that accepts several sizes.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    private AdSize[] adSizes = new AdSize[0];

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes.clone();
    }

    public void loadAd(AdManagerAdRequest request) {
        load(request, adSizes.length > 0);
    }
}
