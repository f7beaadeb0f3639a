// Stand-in for the Google Mobile Ads SDK: the bid signals of a request, as an opaque query string (URL-safe
// Base64 of the format, request agent, network extras and custom targeting).
package com.google.android.gms.ads.query;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdsStandIn;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

public final class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() { return query; }

    /**
     * Always succeeds and ignores the context; onFailure is never called here, though the SDK
     * reports generation failures through it.
     */
    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        StringBuilder text = new StringBuilder("format=").append(format);
        if (request.getRequestAgent() != null) text.append("&agent=").append(request.getRequestAgent());
        append(text, request.getNetworkExtrasBundle(AdMobAdapter.class));
        append(text, request.getCustomTargeting());
        String query = Base64.encodeToString(text.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        AdsStandIn.post(() -> callback.onSuccess(new QueryInfo(query)));
    }

    private static void append(StringBuilder text, Bundle bundle) {
        if (bundle == null) return;
        for (String key : new TreeSet<>(bundle.keySet())) text.append('&').append(key).append('=').append(bundle.get(key));
    }
}
