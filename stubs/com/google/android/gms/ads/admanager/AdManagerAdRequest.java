// Stand-in for the Google Mobile Ads SDK: an Ad Manager request (an AdRequest built by its own builder).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest(Builder builder) {
        super(builder);
    }

    public static final class Builder extends AdRequest.Builder {
        @Override
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            super.addNetworkExtrasBundle(adapterClass, extras);
            return this;
        }

        @Override
        public Builder addCustomTargeting(String key, String value) {
            super.addCustomTargeting(key, value);
            return this;
        }

        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
