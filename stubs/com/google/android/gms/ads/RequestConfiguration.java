// Stand-in for the Google Mobile Ads SDK: the process-wide request settings (privacy tags, rating, test devices).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestConfiguration {
    /**
     * Only DEFAULT exists here, and the getter returns it whatever was built; the SDK's enum also
     * has ENABLED and DISABLED, which its builder can set.
     */
    public enum PublisherPrivacyPersonalizationState { DEFAULT }

    private final int tagForChildDirectedTreatment;
    private final int tagForUnderAgeOfConsent;
    private final String maxAdContentRating;
    private final List<String> testDeviceIds;

    private RequestConfiguration(Builder builder) {
        tagForChildDirectedTreatment = builder.tagForChildDirectedTreatment;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        maxAdContentRating = builder.maxAdContentRating;
        testDeviceIds = Collections.unmodifiableList(new ArrayList<>(builder.testDeviceIds));
    }

    /** -1 while unspecified, else 0 or 1. */
    public int getTagForChildDirectedTreatment() { return tagForChildDirectedTreatment; }

    /** -1 while unspecified, else 0 or 1. */
    public int getTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }

    /** Empty while unspecified. */
    public String getMaxAdContentRating() { return maxAdContentRating; }

    public List<String> getTestDeviceIds() { return testDeviceIds; }

    public PublisherPrivacyPersonalizationState getPublisherPrivacyPersonalizationState() {
        return PublisherPrivacyPersonalizationState.DEFAULT;
    }

    public Builder toBuilder() {
        return new Builder()
                .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                .setMaxAdContentRating(maxAdContentRating)
                .setTestDeviceIds(testDeviceIds);
    }

    public static final class Builder {
        private int tagForChildDirectedTreatment = -1;
        private int tagForUnderAgeOfConsent = -1;
        private String maxAdContentRating = "";
        private List<String> testDeviceIds = Collections.emptyList();

        public Builder setTagForChildDirectedTreatment(int tag) {
            tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating == null ? "" : rating;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids == null ? Collections.emptyList() : new ArrayList<>(ids);
            return this;
        }

        /** Leaves the builder usable: later changes do not touch the built configuration. */
        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
