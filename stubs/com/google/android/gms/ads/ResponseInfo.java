// Stand-in for the Google Mobile Ads SDK: what a load response says about the ad served.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras;

    ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo, Bundle responseExtras) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.responseExtras = responseExtras;
    }

    public String getResponseId() { return responseId; }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loadedAdapterResponseInfo; }

    public Bundle getResponseExtras() { return responseExtras; }

    /**
     * Gives a one-line key=value text here, where the SDK's ResponseInfo prints its fields as
     * indented JSON.
     */
    @Override
    public String toString() {
        return "ResponseInfo{responseId=" + responseId + ", loadedAdapter=" + loadedAdapterResponseInfo
                + ", extras=" + responseExtras + "}";
    }
}
