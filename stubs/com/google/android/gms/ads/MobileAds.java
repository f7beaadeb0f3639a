// Stand-in for the Google Mobile Ads SDK: initialisation and the process-wide request configuration.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public final class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static volatile InitializationStatus initializationStatus;

    private MobileAds() {
    }

    /** The initialisation stays, as it does in the process the SDK keeps its own in. */
    static void reset() {
        requestConfiguration = new RequestConfiguration.Builder().build();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdsStandIn.post(() -> {
            if (initializationStatus == null) {
                AdapterStatus ready = new AdapterStatus() {
                    public State getInitializationState() { return State.READY; }
                    public int getLatency() { return 0; }
                    public String getDescription() { return "Ready"; }
                };
                Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), ready);
                initializationStatus = () -> map;
            }
            if (listener != null) listener.onInitializationComplete(initializationStatus);
        });
    }

    /** Null until initialisation completes. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(1, 0, 0);
    }

    /** The stand-in has no inspector screen: it reports a close without error. */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        AdsStandIn.post(() -> listener.onAdInspectorClosed(null));
    }
}
