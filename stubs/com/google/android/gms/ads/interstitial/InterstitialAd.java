// Stand-in for the Google Mobile Ads SDK: an interstitial; it can be shown once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdsStandIn;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected InterstitialAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // The context is ignored here; the SDK's load rejects a null context.
        AdsStandIn.load(adUnitId, request, callback, info -> new InterstitialAd(info) {});
    }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    /** No system bars to hide in the stand-in. */
    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void show(Activity activity) {
        // The activity is ignored: nothing is drawn, where the SDK shows the interstitial over it.
        AdsStandIn.show(shown, fullScreenContentCallback, onPaidEventListener, null);
        shown = true;
    }
}
