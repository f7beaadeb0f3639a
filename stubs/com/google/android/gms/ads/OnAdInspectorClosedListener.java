// Stand-in for the Google Mobile Ads SDK: told when the Ad Inspector closes (null error = closed normally).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
