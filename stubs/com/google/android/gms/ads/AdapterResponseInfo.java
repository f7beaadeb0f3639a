// Stand-in for the Google Mobile Ads SDK: the ad source that filled a response.
package com.google.android.gms.ads;

/**
 * Holds the details of the ad source that filled a load response, fixed in the constructor; a null
 * instance name is kept as an empty string.
 */
public final class AdapterResponseInfo {
    private final String adapterClassName;
    private final String adSourceName;
    private final String adSourceId;
    private final String adSourceInstanceName;
    private final String adSourceInstanceId;
    private final long latencyMillis;

    AdapterResponseInfo(String adapterClassName, String adSourceName, String adSourceId,
                        String adSourceInstanceName, String adSourceInstanceId, long latencyMillis) {
        this.adapterClassName = adapterClassName;
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
        this.adSourceInstanceName = adSourceInstanceName == null ? "" : adSourceInstanceName;
        this.adSourceInstanceId = adSourceInstanceId;
        this.latencyMillis = latencyMillis;
    }

    public String getAdapterClassName() { return adapterClassName; }

    public String getAdSourceName() { return adSourceName; }

    public String getAdSourceId() { return adSourceId; }

    public String getAdSourceInstanceName() { return adSourceInstanceName; }

    public String getAdSourceInstanceId() { return adSourceInstanceId; }

    public long getLatencyMillis() { return latencyMillis; }

    @Override
    public String toString() {
        return adSourceName + " (" + adapterClassName + ", " + latencyMillis + " ms)";
    }
}
