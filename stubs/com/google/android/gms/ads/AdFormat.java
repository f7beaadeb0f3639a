// Stand-in for the Google Mobile Ads SDK: the ad formats a query is generated for.
package com.google.android.gms.ads;

public enum AdFormat { BANNER, INTERSTITIAL, REWARDED }
