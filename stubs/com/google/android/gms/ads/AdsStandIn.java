// Stand-in for the Google Mobile Ads SDK: the hooks tests use to steer it, and the load and show steps the
// other stand-in classes share. Every answer is posted to the main looper.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

public final class AdsStandIn {
    public static final String DOMAIN = "com.google.android.gms.ads";

    /** While set, every load fails with it, e.g. {@code new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", DOMAIN)}. */
    public static volatile LoadAdError loadError;
    /** While set, every full-screen show fails with it. */
    public static volatile AdError showError;
    /** What each impression earns. */
    public static volatile AdValue paidValue = defaultPaidValue();
    /** What a rewarded ad gives when dismissed. */
    public static volatile RewardItem reward = defaultReward();
    /** The request and ad unit of the latest load, and the number of loads. */
    public static volatile AdRequest lastRequest;
    public static volatile String lastAdUnitId;
    public static final AtomicInteger loads = new AtomicInteger();

    private static volatile Showing showing;

    private AdsStandIn() {
    }

    /** Back to the default request configuration, with loads that fill; an initialisation stays. */
    public static void reset() {
        loadError = null;
        showError = null;
        paidValue = defaultPaidValue();
        reward = defaultReward();
        lastRequest = null;
        lastAdUnitId = null;
        loads.set(0);
        showing = null;
        MobileAds.reset();
    }

    private static AdValue defaultPaidValue() {
        return new AdValue(AdValue.PRECISION_PRECISE, "USD", 1500L);
    }

    private static RewardItem defaultReward() {
        return new RewardItem("Reward", 1);
    }

    /** The user taps the full-screen ad on screen. */
    public static void click() {
        Showing on = showing;
        if (on != null && on.callback != null) post(on.callback::onAdClicked);
    }

    /** The user closes the full-screen ad on screen; a rewarded ad earns its reward first. */
    public static void dismiss() {
        Showing on = showing;
        if (on == null) return;
        showing = null;
        post(() -> {
            if (on.rewardListener != null) on.rewardListener.onUserEarnedReward(reward);
            if (on.callback != null) on.callback.onAdDismissedFullScreenContent();
        });
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Records the request and answers on the main thread with a response or with the load error. */
    public static void load(String adUnitId, AdRequest request, Consumer<ResponseInfo> onLoaded, Consumer<LoadAdError> onFailed) {
        lastAdUnitId = adUnitId;
        lastRequest = request;
        int n = loads.incrementAndGet();
        LoadAdError error = adUnitId == null || adUnitId.isEmpty()
                ? new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id.", DOMAIN)
                : loadError;
        ResponseInfo info = new ResponseInfo("standin-" + n,
                new AdapterResponseInfo(AdMobAdapter.class.getName(), "AdMob Network", "0", adUnitId, "0", 0L), new Bundle());
        post(() -> {
            if (error != null) onFailed.accept(error);
            else onLoaded.accept(info);
        });
    }

    public static <T> void load(String adUnitId, AdRequest request, AdLoadCallback<T> callback, Function<ResponseInfo, T> newAd) {
        load(adUnitId, request, info -> callback.onAdLoaded(newAd.apply(info)), callback::onAdFailedToLoad);
    }

    /** Puts a full-screen ad on screen: showed, impression, paid event; it stays until {@link #dismiss()}. */
    public static void show(boolean alreadyShown, FullScreenContentCallback callback, OnPaidEventListener paid,
                            OnUserEarnedRewardListener rewardListener) {
        AdError error = alreadyShown ? new AdError(1, "The ad has already been shown.", DOMAIN) : showError;
        post(() -> {
            if (error != null) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(error);
                return;
            }
            showing = new Showing(callback, rewardListener);
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (paid != null) paid.onPaidEvent(paidValue);
        });
    }

    private static final class Showing {
        final FullScreenContentCallback callback;
        final OnUserEarnedRewardListener rewardListener;

        Showing(FullScreenContentCallback callback, OnUserEarnedRewardListener rewardListener) {
            this.callback = callback;
            this.rewardListener = rewardListener;
        }
    }
}
