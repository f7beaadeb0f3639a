// Stand-in for the Google Mobile Ads SDK: a rewarded ad; it can be shown once and rewards when dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdsStandIn;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class RewardedAd {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected RewardedAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    /** Takes an AdRequest or an AdManagerAdRequest. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        // The context is ignored here; the SDK's load rejects a null context.
        AdsStandIn.load(adUnitId, request, callback, info -> new RewardedAd(info) {});
    }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    /** No system bars to hide in the stand-in. */
    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // The activity is ignored: nothing is drawn, where the SDK presents the ad over it.
        AdsStandIn.show(shown, fullScreenContentCallback, onPaidEventListener, rewardListener);
        shown = true;
    }
}
