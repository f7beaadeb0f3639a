// Stand-in for the Google Mobile Ads SDK: the view that shows a native ad; the ad's impression counts once the
// view holding it is attached, and a click on the view or one of its asset views counts as the ad's click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    private final View.OnClickListener clicks = view -> {
        if (getNativeAd() != null) getNativeAd().recordClick();
    };
    private MediaView mediaView;
    private View iconView;
    private View headlineView;
    private View callToActionView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(clicks);
    }

    public MediaView getMediaView() { return mediaView; }

    public void setMediaView(MediaView view) { mediaView = listen(view); }

    public View getIconView() { return iconView; }

    public void setIconView(View view) { iconView = listen(view); }

    public View getHeadlineView() { return headlineView; }

    public void setHeadlineView(View view) { headlineView = listen(view); }

    public View getCallToActionView() { return callToActionView; }

    public void setCallToActionView(View view) { callToActionView = listen(view); }

    public NativeAd getNativeAd() { return nativeAd; }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad != null && isAttachedToWindow()) ad.recordImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) nativeAd.recordImpression();
    }

    private <V extends View> V listen(V view) {
        if (view != null) view.setOnClickListener(clicks);
        return view;
    }
}
