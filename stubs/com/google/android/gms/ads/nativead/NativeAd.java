// Stand-in for the Google Mobile Ads SDK: a native ad with a headline, body, call to action, icon and media.
// Its impression and clicks are recorded by the NativeAdView that shows it.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdsStandIn;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private final MediaContent mediaContent = new MediaContent() {};
    private OnPaidEventListener onPaidEventListener;
    private boolean impressed;
    private boolean destroyed;

    protected NativeAd(String adUnitId, ResponseInfo responseInfo, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
    }

    /**
     * The headline, body and call to action are fixed text here, with the body naming the ad unit;
     * the SDK returns the served ad's own assets.
     */
    public String getHeadline() { return "Test ad"; }

    public String getBody() { return "Native ad of " + adUnitId; }

    public String getCallToAction() { return "Open"; }

    /**
     * Each call builds a new plain grey drawable rather than returning the served ad's icon image.
     */
    public Image getIcon() {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.GRAY);
            }
        };
    }

    public MediaContent getMediaContent() { return mediaContent; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public void destroy() { destroyed = true; }

    void recordImpression() {
        if (impressed || destroyed) return;
        impressed = true;
        AdsStandIn.post(() -> {
            if (adListener != null) adListener.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdsStandIn.paidValue);
        });
    }

    void recordClick() {
        if (destroyed || adListener == null) return;
        AdsStandIn.post(() -> {
            adListener.onAdClicked();
            adListener.onAdOpened();
            adListener.onAdClosed();
        });
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
