package com.elvelin.inventory.navidad.core.selection;

import com.elvelin.inventory.api.core.AdUnits;

import java.util.Map;

/** The state of one ad request, shared by the loader that makes it and the adapter that runs it. */
public class RequestContext {
    private final AdUnits adUnit;
    private String adCallId;
    private Map<String, Object> customParameters;
    private Double blockFloorPrice;
    private String adMobProMediationGroupId;
    private Double adMobProMediationGroupPrice;
    private boolean priorityAd;

    public RequestContext(AdUnits adUnit) {
        this.adUnit = adUnit;
    }

    public AdUnits getAdUnit() {
        return adUnit;
    }

    /** The yield optimizer's ad call this request serves. */
    public String getAdCallId() {
        return adCallId;
    }

    public void setAdCallId(String adCallId) {
        this.adCallId = adCallId;
    }

    /** The app's custom parameters, by network namespace. */
    public Map<String, Object> getCustomParameters() {
        return customParameters;
    }

    public void setCustomParameters(Map<String, Object> customParameters) {
        this.customParameters = customParameters;
    }

    /** The floor (eCPM) the request is made at, or null for none. */
    public Double getBlockFloorPrice() {
        return blockFloorPrice;
    }

    public void setBlockFloorPrice(Double blockFloorPrice) {
        this.blockFloorPrice = blockFloorPrice;
    }

    public String getAdMobProMediationGroupId() {
        return adMobProMediationGroupId;
    }

    public void setAdMobProMediationGroupId(String adMobProMediationGroupId) {
        this.adMobProMediationGroupId = adMobProMediationGroupId;
    }

    public Double getAdMobProMediationGroupPrice() {
        return adMobProMediationGroupPrice;
    }

    public void setAdMobProMediationGroupPrice(Double adMobProMediationGroupPrice) {
        this.adMobProMediationGroupPrice = adMobProMediationGroupPrice;
    }

    /** Set by the adapter when the ad it loaded must be shown before any other. */
    public boolean isPriorityAd() {
        return priorityAd;
    }

    public void setPriorityAd(boolean priorityAd) {
        this.priorityAd = priorityAd;
    }
}
