// Stand-in for the Google Mobile Ads SDK: the events of a full-screen ad while it is shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdImpression() {}

    public void onAdClicked() {}

    public void onAdDismissedFullScreenContent() {}
}
