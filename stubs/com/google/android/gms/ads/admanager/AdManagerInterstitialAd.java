// Stand-in for the Google Mobile Ads SDK: an Ad Manager interstitial.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdsStandIn;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd {
    protected AdManagerInterstitialAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        // The context is ignored here; the SDK's load rejects a null context.
        AdsStandIn.load(adUnitId, request, callback, info -> new AdManagerInterstitialAd(info) {});
    }
}
