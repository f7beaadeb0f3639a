package com.elvelin.inventory.navidad.core.selection;

import com.elvelin.inventory.api.core.AdUnits;
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The state of one ad request, shared by the loader that makes it and the adapter that runs it. */
public class RequestContext {
    private final AdUnits adUnit;
    private String adCallId;
    private Map<String, Object> customParameters;
    private Double blockFloorPrice;
    private String adMobProMediationGroupId;
    private Double adMobProMediationGroupPrice;
    // Read by the AdMob TM request; nothing in this code sets them, so they stay null.
    private Double nonZeroTailMediationScore;
    private Double tailMediationAdjustmentFactor;
    private Double adMobWaterfallCeil;
    private boolean priorityAd;
    private String cacherId;
    private String tailMediationPartner;
    private Map<String, Map<String, Object>> adInfoExtraParameters;
    private Map<String, Object> extraParams;
    private RtbContext rtbContext;
    private final List<Runnable> revenueReportWaiters = new ArrayList<>();
    private volatile long adStoredTimestamp;
    private volatile long adShowResolvedTimestamp;
    private volatile long adEndedTimestamp;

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

    /** The tail mediation's last non-zero score (eCPM), or null; a floor when no block floor is set. */
    public Double getNonZeroTailMediationScore() {
        return nonZeroTailMediationScore;
    }

    public Double getTailMediationAdjustmentFactor() {
        return tailMediationAdjustmentFactor;
    }

    /** The ceiling (eCPM) of the AdMob waterfall, or null for none. */
    public Double getAdMobWaterfallCeil() {
        return adMobWaterfallCeil;
    }

    /** Set by the adapter when the ad it loaded must be shown before any other. */
    public boolean isPriorityAd() {
        return priorityAd;
    }

    public void setPriorityAd(boolean priorityAd) {
        this.priorityAd = priorityAd;
    }

    /** The cacher that made this request. */
    public String getCacherId() {
        return cacherId;
    }

    public void setCacherId(String cacherId) {
        this.cacherId = cacherId;
    }

    /** The network that filled the request through mediation, or null when unknown. */
    public String getTailMediationPartner() {
        return tailMediationPartner;
    }

    public void setTailMediationPartner(String tailMediationPartner) {
        this.tailMediationPartner = tailMediationPartner;
    }

    /** What the network told of its response, by network namespace. */
    public Map<String, Map<String, Object>> getAdInfoExtraParameters() {
        return adInfoExtraParameters;
    }

    public void setAdInfoExtraParameters(Map<String, Map<String, Object>> adInfoExtraParameters) {
        this.adInfoExtraParameters = adInfoExtraParameters;
    }

    /** The impression's revenue report (type, price, pricePrecision, priceCurrency, revenuePartner). */
    public synchronized Map<String, Object> getExtraParams() {
        return extraParams;
    }

    /** Keeps the revenue report and runs what waited for it. */
    public void setExtraParams(Map<String, Object> extraParams) {
        List<Runnable> ready;
        synchronized (this) {
            this.extraParams = extraParams;
            if (extraParams == null) return;
            ready = new ArrayList<>(revenueReportWaiters);
            revenueReportWaiters.clear();
        }
        for (Runnable waiter : ready) waiter.run();
    }

    /** The exchange's answer to this request's bid request, or null when none was made or none came. */
    public RtbContext getRtbContext() {
        return rtbContext;
    }

    public void setRtbContext(RtbContext rtbContext) {
        this.rtbContext = rtbContext;
    }

    /** The revenue report of the winning bid of rtbContext, when it has a price. */
    public void setRevenueDataFromRtbContext(RtbContext rtbContext) {
        Map<String, Object> report = rtbContext == null ? null : rtbContext.revenueReport();
        if (report != null) setExtraParams(report);
    }

    /** Runs onReady once the revenue report is there: at once if it is, else when it comes. */
    public void awaitRevenueReport(Runnable onReady) {
        synchronized (this) {
            if (extraParams == null) {
                revenueReportWaiters.add(onReady);
                return;
            }
        }
        onReady.run();
    }

    /** When the loaded ad was stored, ready to show (elapsed realtime, ms); 0 before. */
    public long getAdStoredTimestamp() {
        return adStoredTimestamp;
    }

    public void setAdStoredTimestamp(long adStoredTimestamp) {
        this.adStoredTimestamp = adStoredTimestamp;
    }

    /** When a show took the ad (elapsed realtime, ms); 0 before. */
    public long getAdShowResolvedTimestamp() {
        return adShowResolvedTimestamp;
    }

    public void setAdShowResolvedTimestamp(long adShowResolvedTimestamp) {
        this.adShowResolvedTimestamp = adShowResolvedTimestamp;
    }

    /** When the shown ad was closed (elapsed realtime, ms); 0 before. */
    public long getAdEndedTimestamp() {
        return adEndedTimestamp;
    }

    public void setAdEndedTimestamp(long adEndedTimestamp) {
        this.adEndedTimestamp = adEndedTimestamp;
    }
}
