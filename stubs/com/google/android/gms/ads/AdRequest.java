// Stand-in for the Google Mobile Ads SDK: an ad request; it keeps what was set so tests can read it back.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> networkExtras;
    private final Bundle customTargeting;
    private final String requestAgent;

    protected AdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
        customTargeting = new Bundle(builder.customTargeting);
        requestAgent = builder.requestAgent;
    }

    /** Null when none was added for this adapter class. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public Bundle getCustomTargeting() { return customTargeting; }

    public String getRequestAgent() { return requestAgent; }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final Bundle customTargeting = new Bundle();
        private String requestAgent;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        /** The stand-in serves its own test ad, whatever the ad string. */
        public Builder setAdString(String adString) {
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
