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

    /** Like the real view, a view left to wrap its content takes the size of its ad. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(adSize.getWidthInPixels(getContext()), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(adSize.getHeightInPixels(getContext()), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void loadAd(AdRequest request) {
        load(request, adSize != null);
    }
}
