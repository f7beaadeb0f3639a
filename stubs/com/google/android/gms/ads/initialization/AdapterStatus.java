// Stand-in for the Google Mobile Ads SDK: the initialisation state of one mediation adapter.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    State getInitializationState();

    int getLatency();

    String getDescription();
}
