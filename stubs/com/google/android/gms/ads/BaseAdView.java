// Stand-in for the Google Mobile Ads SDK: the banner view both banner classes share. A load answers through
// the AdListener; the impression (with its paid event) comes once the loaded view is attached to a window;
// a click on the view reports clicked, opened and closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loaded;
    private boolean impressed;
    private int generation;

    protected BaseAdView(Context context) {
        super(context);
        setOnClickListener(view -> {
            AdListener listener = adListener;
            if (loaded && listener != null) {
                AdsStandIn.post(() -> {
                    listener.onAdClicked();
                    listener.onAdOpened();
                    listener.onAdClosed();
                });
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    /** Null until a load succeeds. */
    public ResponseInfo getResponseInfo() { return responseInfo; }

    /** Drops the ad; an answer still on its way is ignored. */
    public void destroy() {
        generation++;
        loaded = false;
        responseInfo = null;
    }

    protected void load(AdRequest request, boolean sized) {
        if (!sized || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        int current = ++generation;
        AdsStandIn.load(adUnitId, request, info -> {
            if (current != generation) return;
            responseInfo = info;
            loaded = true;
            impressed = false;
            if (adListener != null) adListener.onAdLoaded();
            recordImpression();
        }, error -> {
            if (current == generation && adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    private void recordImpression() {
        if (!loaded || impressed || !isAttachedToWindow()) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(AdsStandIn.paidValue);
    }
}
