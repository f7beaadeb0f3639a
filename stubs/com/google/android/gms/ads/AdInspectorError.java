// Stand-in for the Google Mobile Ads SDK: an error of the Ad Inspector.
package com.google.android.gms.ads;

public final class AdInspectorError extends AdError {
    AdInspectorError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
