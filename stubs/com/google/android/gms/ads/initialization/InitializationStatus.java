// Stand-in for the Google Mobile Ads SDK: the state of each mediation adapter after initialisation.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
