/*
 * Exposes static entry points that a Unity game calls to initialise the ad SDK, set global privacy
 * and signal options, and load, show, hide and destroy interstitial, rewarded, banner and MREC ads
 * keyed by ad unit id. Entry points capture the current activity and post SDK work to the main
 * thread. There, one ad object per id is created lazily, given listeners and cached in concurrent
 * maps. Listener events go through send, which builds a JSON payload and delivers it to an
 * installed BackgroundCallback or to the Unity callback object via UnitySendMessage. Banner and
 * MREC views are placed in the activity's content root, while a zero-size feed view keeps the SDK
 * supplied with safe-area insets and window size. A load must come before show, hide or loss
 * notifications, which act only on cached instances.
 */
package com.elvelin.mediation.unity;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.elvelin.sirius.api.AdImpressionValue;
import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.BannerAd;
import com.elvelin.sirius.api.BannerAdListener;
import com.elvelin.sirius.api.BannerAdSize;
import com.elvelin.sirius.api.BannerAnchor;
import com.elvelin.sirius.api.BestLoadedAdListener;
import com.elvelin.sirius.api.InterstitialAd;
import com.elvelin.sirius.api.InterstitialAdListener;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.Logger;
import com.elvelin.sirius.api.MrecAd;
import com.elvelin.sirius.api.MrecAdListener;
import com.elvelin.sirius.api.RewardedAd;
import com.elvelin.sirius.api.RewardedAdListener;
import com.elvelin.sirius.api.SafeAreaInsets;
import com.elvelin.sirius.api.SafeAreaMode;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.api.WindowSize;
import com.elvelin.sirius.sdk.A11;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A11 Mediation SDK — Unity bridge for Android.
 * <p>
 * All ad objects are managed here. Unity calls static methods only.
 * SDK events are forwarded back to Unity via UnitySendMessage, or to a registered
 * BackgroundCallback when one is installed.
 * <p>
 * Callback JSON structure:
 * {
 * "adUnitId":            ad unit id,
 * "keepInBackground":    true for revenue events, false otherwise,
 * "error":               error name in PascalCase, present only on failure callbacks,
 * "network":             ad network name, when known,
 * "sdkAdapter":          adapter description,
 * "sdkPlacementId":      placement id, when known,
 * "adCallId":            ad call id,
 * "revenue":             double, present when an impression value is known,
 * "revenueCurrency":     currency of the revenue figure, when known,
 * "valuationMethod":     valuation method name in PascalCase,
 * "extraParametersJson": extra parameters serialized as a JSON string, when present
 * }
 */
public final class A11MediationUnityBridge {

    // -----------------------------------------------------------------------
    // Interfaces
    // -----------------------------------------------------------------------

    /**
     * Host-installed receiver for SDK events. When set, it receives the method name and JSON
     * payload instead of UnitySendMessage.
     */
    public interface BackgroundCallback {
        /**
         * Receives the same method names and payload strings that would otherwise go to
         * UnitySendMessage. It is called synchronously on whatever thread the SDK listener fired
         * on, and anything it throws is caught and logged by send.
         */
        void onEvent(@NonNull String method, @Nullable String json);
    }

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private static final String CALLBACK_GO = "A11MediationSDKCallbacks";
    /**
     * Logcat tag shared by the bridge's own lines and the SDK logger's lines, so both streams can
     * be filtered with one tag and told apart by their prefixes.
     */
    private static final String TAG = "A11";
    // Prefix for every line logged by the bridge itself.
    private static final String LOG_PREFIX = "[A11][unity-plugin] ";

    // Gates debug and warning logs; off by default.
    private static volatile boolean sLogsEnabled = false;
    // Receiver for events instead of UnitySendMessage; null until a host installs one.
    // Volatile so send() reads a fresh value off the main thread.
    private static volatile BackgroundCallback sBackgroundCallback = null;
    // The SDK's own logger: registered on setLogsEnabled(true) and removed on
    // setLogsEnabled(false). A single instance, so addLogger/removeLogger match.
    private static boolean sSdkLoggerAttached = false;
    /**
     * Passes the SDK-given severity straight to Log.println as the priority, so SDK records keep
     * their own log level under the shared tag.
     */
    private static final Logger sSdkLogger =
            (severity, message) -> Log.println(severity, TAG, "[A11][sirius-sdk] " + message);

    // Ad instance caches — keyed by adUnitId
    private static final Map<String, InterstitialAd> sInterstitials = new ConcurrentHashMap<>();
    /**
     * Concurrent maps let the calling thread read and remove entries (the cached= log checks,
     * destroy*, getBestLoadedAd) while the main thread inserts them; each map holds at most one
     * instance per ad unit id.
     */
    private static final Map<String, RewardedAd> sRewardeds = new ConcurrentHashMap<>();
    private static final Map<String, BannerAd> sBanners = new ConcurrentHashMap<>();
    private static final Map<String, MrecAd> sMrecs = new ConcurrentHashMap<>();

    // Banner/MREC position cache — set via loadBanner / loadMrec, consumed in show*
    private static final Map<String, Integer> sBannerPositions = new ConcurrentHashMap<>();
    /**
     * Read only for logging in showBanner; the size itself is captured by loadBanner's posted task
     * and applied to the ad there.
     */
    private static final Map<String, BannerAdSize> sBannerSizes = new ConcurrentHashMap<>();
    /**
     * Uses the same encoding as banner positions: 1 means top, and any other value or a missing
     * entry means bottom (see positionOrBottom).
     */
    private static final Map<String, Integer> sMrecPositions = new ConcurrentHashMap<>();

    // Per-ad custom parameters — set before load, consumed in load*
    private static final Map<String, Map<String, Map<String, Object>>> sCustomParams =
            new ConcurrentHashMap<>();

    // Main-thread handler used by runOnUiThread.
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    // Last safe-area rect handed to the SDK; re-sent when the root layout size changes.
    private static Rect sLastSafeArea;

    // Zero-size view attached to the content root whose insets listener forwards the
    // window's safe-area insets to A11.setSafeAreaMode(Manual(...)).
    private static View sSafeAreaFeedView;

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private A11MediationUnityBridge() {}

    /**
     * Installs the callback that receives events instead of UnitySendMessage; pass null to clear.
     */
    @SuppressWarnings("unused")
    public static void setBackgroundCallback(@Nullable final BackgroundCallback callback) {
        // A volatile write, so listener threads calling send pick up the new receiver, or the
        // cleared null, on their next event; an event already inside send keeps the receiver it
        // read.
        sBackgroundCallback = callback;
        logD("setBackgroundCallback — " + (callback != null ? "registered" : "cleared"));
    }

    /**
     * Enables or disables bridge debug/warning log emission.
     *
     * Enabling also registers the SDK's own logger (A11.addLogger) so SDK log records are
     * written to logcat as well; disabling removes it again.
     */
    @SuppressWarnings("unused")
    public static void setLogsEnabled(final boolean enabled) {
        // The flag is set before the log call, so enabling writes this setLogsEnabled line and
        // disabling suppresses it.
        sLogsEnabled = enabled;
        logD("setLogsEnabled(" + enabled + ")");
        // The class lock guards sSdkLoggerAttached, which is not volatile, so concurrent toggles
        // cannot add the logger twice or remove it while detached; repeating the current value
        // changes nothing.
        synchronized (A11MediationUnityBridge.class) {
            if (enabled && !sSdkLoggerAttached) {
                A11.INSTANCE.addLogger(sSdkLogger);
                sSdkLoggerAttached = true;
            } else if (!enabled && sSdkLoggerAttached) {
                A11.INSTANCE.removeLogger(sSdkLogger);
                sSdkLoggerAttached = false;
            }
        }
    }

    /** Debug line from the bridge. No-op unless enabled. */
    private static void logD(final String message) {
        // Reads the volatile flag on every call, so a toggle from any thread applies to the next
        // line logged.
        if (sLogsEnabled) {
            Log.d(TAG, LOG_PREFIX + message);
        }
    }

    /** Warning line from the bridge. No-op unless enabled. */
    private static void logW(final String message) {
        if (sLogsEnabled) {
            Log.w(TAG, LOG_PREFIX + message);
        }
    }

    /**
     * Error line for bridge failures. Not gated behind sLogsEnabled.
     */
    private static void logE(final String message) {
        // Used for JSON and reflection failures, which stay visible in logcat even while bridge
        // logging is switched off.
        Log.e(TAG, LOG_PREFIX + message);
    }

    // -----------------------------------------------------------------------
    // Initialize
    // -----------------------------------------------------------------------

    /**
     * Initialises the A11 SDK with the app key and the host URLs parsed from
     * {@code hostUrlsJson} (a JSON object with a "values" array).
     */
    @SuppressWarnings("unused")
    public static void initialize(@NonNull final String appKey,
                                  @NonNull final String hostUrlsJson) {
        // Only the truncated key reaches the log; see truncateKey.
        logD("initialize called — appKey (first 8 chars)=" + truncateKey(appKey));
        // Parsed on the calling thread; malformed JSON gives an empty list instead of an exception
        // (see parseHostUrls).
        final List<String> hostUrls = parseHostUrls(hostUrlsJson);
        // The Application is resolved from UnityPlayer.currentActivity on the calling thread,
        // before any work is posted.
        final android.app.Application application = UnityPlayer.currentActivity.getApplication();

        // init runs later on the main thread, so this method returns before initialisation starts.
        // Calls posted to the same handler afterwards, such as loads, are queued behind it.
        runOnUiThread(() -> {
            logD("initialize runOnUiThread executing — calling A11.init");
            // Each of the three entry points uses a different init overload: host URL list only,
            // static config string, or seed config plus host URLs.
            A11.INSTANCE.init(application, appKey, hostUrls);
            logD("initialize runOnUiThread done — A11.init returned");
        });
    }

    /**
     * Same flow as initialize, but passes a static configuration string in place of host URLs, so
     * no JSON is parsed here.
     */
    @SuppressWarnings("unused")
    public static void initializeWithStaticConfig(@NonNull final String appKey,
                                                  @NonNull final String staticConfig) {
        logD("initializeWithStaticConfig called — appKey (first 8 chars)=" + truncateKey(appKey));
        final android.app.Application application = UnityPlayer.currentActivity.getApplication();

        runOnUiThread(() -> {
            logD("initializeWithStaticConfig runOnUiThread executing — calling A11.init");
            A11.INSTANCE.init(application, appKey, staticConfig);
            logD("initializeWithStaticConfig runOnUiThread done — A11.init returned");
        });
    }

    /**
     * Combines a seed configuration string with host URLs parsed the same way as in initialize;
     * the parse happens before posting.
     */
    @SuppressWarnings("unused")
    public static void initializeWithSeedConfig(@NonNull final String appKey,
                                                @NonNull final String seedConfig,
                                                @NonNull final String hostUrlsJson) {
        logD("initializeWithSeedConfig called — appKey (first 8 chars)=" + truncateKey(appKey));
        final List<String> hostUrls = parseHostUrls(hostUrlsJson);
        final android.app.Application application = UnityPlayer.currentActivity.getApplication();

        runOnUiThread(() -> {
            logD("initializeWithSeedConfig runOnUiThread executing — calling A11.init");
            A11.INSTANCE.init(application, appKey, seedConfig, hostUrls);
            logD("initializeWithSeedConfig runOnUiThread done — A11.init returned");
        });
    }

    /** Truncates the app key for logs so the full key is never written (first 8 chars + "..."). */
    private static String truncateKey(@Nullable final String appKey) {
        // Null and keys shorter than 8 characters are returned unchanged, so a short key appears
        // in full. A 20-character key becomes its first 8 characters followed by "...".
        if (appKey == null || appKey.length() < 8) return appKey;
        return appKey.substring(0, 8) + "...";
    }

    /**
     * Reads the "values" array of a JSON object into a list; {"values":["a","b"]} gives [a, b]. A
     * missing array or unparsable input gives an empty list, and if reading an element throws, the
     * URLs added before it are kept.
     */
    private static List<String> parseHostUrls(@NonNull final String hostUrlsJson) {
        final List<String> hosts = new java.util.ArrayList<>();
        try {
            final JSONObject root = new JSONObject(hostUrlsJson);
            final JSONArray values = root.optJSONArray("values");
            if (values != null) {
                for (int i = 0; i < values.length(); i++) hosts.add(values.getString(i));
            }
        } catch (JSONException ignored) {
        }
        // Never null, so the init overloads always receive a list, possibly empty.
        return hosts;
    }

    // -----------------------------------------------------------------------
    // Global SDK settings — applied via A11 SDK setters / privacy / PPS facades
    // -----------------------------------------------------------------------

    @SuppressWarnings("unused")
    public static void setTestAds(final boolean enabled) {
        // Applied on the UI thread, like the ad-load calls below.
        runOnUiThread(() -> {
            logD("setTestAds runOnUiThread — enabled=" + enabled);
            // Queued on the same main-thread handler as the load tasks, so a call made before
            // loadX reaches the SDK before that load does.
            A11.INSTANCE.setTestAds(enabled);
        });
    }

    /**
     * Unlike setTestAds, the privacy and publisher-signal setters below call the SDK directly on
     * the calling thread without posting.
     */
    @SuppressWarnings("unused")
    public static void setDoNotSell(final boolean enabled) {
        logD("setDoNotSell(" + enabled + ")");
        A11.INSTANCE.getPrivacy().setDoNotSell(enabled);
    }

    @SuppressWarnings("unused")
    public static void setChildDirected(final boolean enabled) {
        logD("setChildDirected(" + enabled + ")");
        A11.INSTANCE.getPrivacy().setChildDirected(enabled);
    }

    @SuppressWarnings("unused")
    public static void setUserId(@NonNull final String userId) {
        // When logging is enabled, the user id is written to the debug log as given.
        logD("setUserId(" + userId + ")");
        A11.INSTANCE.getPublisherProvidedSignals().setUserId(userId);
    }

    @SuppressWarnings("unused")
    public static void setIsPaidUser(final boolean isPaid) {
        logD("setIsPaidUser(" + isPaid + ")");
        A11.INSTANCE.getPublisherProvidedSignals().setPaidUser(isPaid);
    }

    /**
     * Sets (or replaces) the custom parameters for a specific ad unit.
     * They are applied on the next loadInterstitial/loadRewarded/loadBanner/loadMrec for this adUnitId.
     * <p>
     * paramsJson is a nested JSON string {@code "sdkName": {"key": value, ...}}.
     * Passing null, an empty string or "{}" clears any previously stored parameters for this adUnitId.
     */
    @SuppressWarnings("unused")
    public static void setCustomParameters(@NonNull final String adUnitId,
                                           @Nullable final String paramsJson) {
        logD("setCustomParameters — adUnitId=" + adUnitId + ", json=" + paramsJson);
        // Three inputs count as clearing: null, the empty string and the exact text "{}". Variants
        // with whitespace, such as "{ }", go through parsing instead and store an empty map for
        // the id.
        if (paramsJson == null || paramsJson.isEmpty() || paramsJson.equals("{}")) {
            sCustomParams.remove(adUnitId);
            logD("setCustomParameters — cleared params for adUnitId=" + adUnitId);
            return;
        }
        try {
            // Expected shape: {"net":{"k":1,"flag":true}} becomes a map from "net" to {k=1,
            // flag=true}. Values keep their org.json types, so nested objects stay JSONObject and
            // arrays stay JSONArray.
            final JSONObject root = new JSONObject(paramsJson);
            final Map<String, Map<String, Object>> params = new HashMap<>();
            final java.util.Iterator<String> sdkIter = root.keys();
            while (sdkIter.hasNext()) {
                final String sdkName = sdkIter.next();
                // getJSONObject throws if a top-level value is not an object. That abandons the
                // whole update, and any parameters stored earlier for this id stay in place.
                final JSONObject sdkObj = root.getJSONObject(sdkName);
                final Map<String, Object> kvMap = new HashMap<>();
                final java.util.Iterator<String> keyIter = sdkObj.keys();
                while (keyIter.hasNext()) {
                    final String key = keyIter.next();
                    kvMap.put(key, sdkObj.get(key));
                }
                params.put(sdkName, kvMap);
            }
            // Replaces the entire entry for this id; parameters from earlier calls are not merged.
            sCustomParams.put(adUnitId, params);
            logD("setCustomParameters — stored " + params.size() + " namespace(s) for adUnitId=" + adUnitId);
        } catch (JSONException e) {
            logE("setCustomParameters — failed to parse JSON for adUnitId=" + adUnitId + ": " + e.getMessage());
        }
    }

    /** Receives the serialized user consent; currently it is only logged. */
    @SuppressWarnings("unused")
    public static void setUserConsent(@NonNull final String consentJson) {
        logD("setUserConsent called — consentJson=" + consentJson);
    }

    // -----------------------------------------------------------------------
    // Interstitial
    // -----------------------------------------------------------------------

    @SuppressWarnings("unused")
    public static void loadInterstitial(@NonNull final String adUnitId) {
        // cached= reflects the map as seen on the calling thread; a load posted earlier but not
        // yet run may not have inserted its instance yet.
        logD("loadInterstitial — adUnitId=" + adUnitId + ", cached=" + sInterstitials.containsKey(adUnitId));
        // Captured now, so the posted task loads against the activity current at call time.
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            logD("loadInterstitial runOnUiThread — calling load for adUnitId=" + adUnitId);
            // Creation and caching run on the main thread inside this task, so the first load for
            // an id registers listeners before load is called.
            final InterstitialAd ad = getOrCreateInterstitial(adUnitId);
            // Parameters are applied on every load when an entry exists; when there is none,
            // setCustomParameters is not called on the ad.
            final Map<String, Map<String, Object>> params = sCustomParams.get(adUnitId);
            if (params != null) ad.setCustomParameters(params);
            ad.load(activity);
        });
    }

    @SuppressWarnings("unused")
    public static void showInterstitial(@NonNull final String adUnitId) {
        logD("showInterstitial — adUnitId=" + adUnitId + ", cached=" + sInterstitials.containsKey(adUnitId));
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            // Looked up inside the task, so a load posted earlier in the same queue has already
            // created the instance. A show with no earlier load is logged and ignored.
            final InterstitialAd ad = sInterstitials.get(adUnitId);
            if (ad != null) {
                logD("showInterstitial runOnUiThread — calling show for adUnitId=" + adUnitId);
                ad.show(activity);
            } else {
                logW("showInterstitial — no cached ad found for adUnitId=" + adUnitId + ", ignoring");
            }
        });
    }

    @NonNull
    private static InterstitialAd getOrCreateInterstitial(@NonNull final String adUnitId) {
        InterstitialAd existing = sInterstitials.get(adUnitId);
        if (existing != null) {
            logD("getOrCreateInterstitial — reusing cached instance for adUnitId=" + adUnitId);
            return existing;
        }
        logD("getOrCreateInterstitial — creating new instance for adUnitId=" + adUnitId);
        // Listener and best-loaded listener are attached once here, at creation; later loads reuse
        // the instance and its listeners.
        final InterstitialAd ad = A11.INSTANCE.getInterstitialAd(adUnitId);

        ad.setListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(final AdInfo info) {
                logD("onInterstitialAdLoaded fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // Load success carries ad info and no error.
                send("OnInterstitialLoaded", adUnitId, info, null, null);
            }

            @Override
            public void onInterstitialAdLoadFailed(final LoadError error) {
                // Load failures carry no AdInfo, so the payload has only adUnitId,
                // keepInBackground and the PascalCase error.
                logW("onInterstitialAdLoadFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnInterstitialLoadFailed", adUnitId, null, error.name(), null);
            }

            @Override
            public void onInterstitialAdShown(final AdInfo info) {
                logD("onInterstitialAdShown fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // Unity is paused before the shown event is sent and resumed in
                // onInterstitialAdClosed; a show failure sends its event without touching the
                // Unity player.
                pauseUnity();
                send("OnInterstitialShown", adUnitId, info, null, null);
            }

            @Override
            public void onInterstitialAdClosed(final AdInfo info) {
                logD("onInterstitialAdClosed fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // Resumed before the closed event is delivered, so Unity handles the close with
                // its loop running again.
                resumeUnity();
                send("OnInterstitialClosed", adUnitId, info, null, null);
            }

            @Override
            public void onInterstitialAdShowFailed(final AdInfo info, final ShowError error) {
                logW("onInterstitialAdShowFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                // Show errors use the same "error" key as load errors, but here the ad info is
                // included too.
                send("OnInterstitialShowFailed", adUnitId, info, null, error.name());
            }

            @Override
            public void onInterstitialAdClicked(final AdInfo info) {
                logD("onInterstitialAdClicked fired — adUnitId=" + adUnitId);
                send("OnInterstitialClicked", adUnitId, info, null, null);
            }

            @Override
            public void onInterstitialAdRevenue(final AdInfo info) {
                logD("onInterstitialAdRevenue fired — adUnitId=" + adUnitId);
                // Revenue events are the only ones sent with keepInBackground set to true.
                send("OnInterstitialRevenue", adUnitId, info, null, null, /*keepInBackground*/ true);
            }
        });
        // Each instance gets its own best-loaded listener, which reports changes as
        // OnBestLoadedAdChanged with this adUnitId.
        ad.setBestLoadedAdListener(bestLoadedAdListener(adUnitId));

        // Cached only after the listeners are set. getOrCreate runs only inside posted main-thread
        // tasks, so the check-then-put here is not raced by another thread.
        sInterstitials.put(adUnitId, ad);
        return ad;
    }

    // -----------------------------------------------------------------------
    // Rewarded
    // -----------------------------------------------------------------------

    @SuppressWarnings("unused")
    public static void loadRewarded(@NonNull final String adUnitId) {
        logD("loadRewarded — adUnitId=" + adUnitId + ", cached=" + sRewardeds.containsKey(adUnitId));
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            logD("loadRewarded runOnUiThread — calling load for adUnitId=" + adUnitId);
            // Same flow as loadInterstitial: get or create on the main thread, apply stored
            // parameters, then load against the captured activity.
            final RewardedAd ad = getOrCreateRewarded(adUnitId);
            final Map<String, Map<String, Object>> params = sCustomParams.get(adUnitId);
            if (params != null) ad.setCustomParameters(params);
            ad.load(activity);
        });
    }

    @SuppressWarnings("unused")
    public static void showRewarded(@NonNull final String adUnitId) {
        logD("showRewarded — adUnitId=" + adUnitId + ", cached=" + sRewardeds.containsKey(adUnitId));
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            // Read inside the task so an earlier posted load has already cached the instance;
            // without one, show is logged and ignored.
            final RewardedAd ad = sRewardeds.get(adUnitId);
            if (ad != null) {
                logD("showRewarded runOnUiThread — calling show for adUnitId=" + adUnitId);
                ad.show(activity);
            } else {
                logW("showRewarded — no cached ad found for adUnitId=" + adUnitId + ", ignoring");
            }
        });
    }

    @NonNull
    private static RewardedAd getOrCreateRewarded(@NonNull final String adUnitId) {
        RewardedAd existing = sRewardeds.get(adUnitId);
        if (existing != null) {
            logD("getOrCreateRewarded — reusing cached instance for adUnitId=" + adUnitId);
            return existing;
        }
        logD("getOrCreateRewarded — creating new instance for adUnitId=" + adUnitId);
        // Instances come from the SDK per ad unit id and are wired once here, as for
        // interstitials.
        final RewardedAd ad = A11.INSTANCE.getRewardedAd(adUnitId);

        ad.setListener(new RewardedAdListener() {
            @Override
            public void onRewardedAdLoaded(final AdInfo info) {
                logD("onRewardedAdLoaded fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                send("OnRewardedLoaded", adUnitId, info, null, null);
            }

            @Override
            public void onRewardedAdLoadFailed(final LoadError error) {
                logW("onRewardedAdLoadFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnRewardedLoadFailed", adUnitId, null, error.name(), null);
            }

            @Override
            public void onRewardedAdShown(final AdInfo info) {
                logD("onRewardedAdShown fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // Pauses Unity while the rewarded ad is full screen; onRewardedAdClosed resumes
                // it.
                pauseUnity();
                send("OnRewardedShown", adUnitId, info, null, null);
            }

            @Override
            public void onRewardedAdRewardEarned(final AdInfo info) {
                logD("onRewardedAdRewardEarned fired — adUnitId=" + adUnitId);
                // The reward is a separate event from close and does not pause or resume Unity;
                // Unity may receive it before or after OnRewardedClosed depending on SDK order.
                send("OnRewardedEarned", adUnitId, info, null, null);
            }

            @Override
            public void onRewardedAdClosed(final AdInfo info) {
                logD("onRewardedAdClosed fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // Resumed before the closed event is sent, mirroring the interstitial close path.
                resumeUnity();
                send("OnRewardedClosed", adUnitId, info, null, null);
            }

            @Override
            public void onRewardedAdShowFailed(final AdInfo info, final ShowError error) {
                logW("onRewardedAdShowFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnRewardedShowFailed", adUnitId, info, null, error.name());
            }

            @Override
            public void onRewardedAdClicked(final AdInfo info) {
                logD("onRewardedAdClicked fired — adUnitId=" + adUnitId);
                send("OnRewardedClicked", adUnitId, info, null, null);
            }

            @Override
            public void onRewardedAdRevenue(final AdInfo info) {
                logD("onRewardedAdRevenue fired — adUnitId=" + adUnitId);
                // Revenue is the only rewarded event sent with keepInBackground true.
                send("OnRewardedRevenue", adUnitId, info, null, null, /*keepInBackground*/ true);
            }
        });
        ad.setBestLoadedAdListener(bestLoadedAdListener(adUnitId));

        // Inserted on the main thread after wiring, so later show and loss calls find a fully
        // set-up instance.
        sRewardeds.put(adUnitId, ad);
        return ad;
    }

    // -----------------------------------------------------------------------
    // Banner
    // -----------------------------------------------------------------------

    /**
     * Creates (or reconfigures) a banner and kicks off the ad load request.
     *
     * @param position 1 = TOP, anything else = BOTTOM — cached for showBanner
     * @param sizeType 1 = ANCHORED_ADAPTIVE, 2 = INLINE_ADAPTIVE, anything else = STANDARD
     * @param widthDp  width in dp for the adaptive sizes; values <= 0 pass no width
     * @param maxHeightDp INLINE_ADAPTIVE maximum height in dp; values <= 0 pass no maximum
     */
    @SuppressWarnings("unused")
    public static void loadBanner(@NonNull final String adUnitId,
                                  final int position,
                                  final int sizeType,
                                  final int widthDp,
                                  final int maxHeightDp) {
        // Logs every argument, which helps when Unity passes an unexpected sizeType or position.
        logD("loadBanner — adUnitId=" + adUnitId + ", position=" + position + ", sizeType=" + sizeType + ", widthDp=" + widthDp + ", maxHeightDp=" + maxHeightDp + ", cached=" + sBanners.containsKey(adUnitId));
        // Position and size are stored on the calling thread before posting, so showBanner's later
        // main-thread lookup already sees them.
        sBannerPositions.put(adUnitId, position);
        // Computed once and captured by the task; sizeType 2, widthDp 320, maxHeightDp 0 gives
        // InlineAdaptive(320, null).
        final BannerAdSize adSize = toBannerAdSize(sizeType, widthDp, maxHeightDp);
        sBannerSizes.put(adUnitId, adSize);

        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            logD("loadBanner runOnUiThread — calling load for adUnitId=" + adUnitId + ", adSize=" + adSize);
            // Attaches the safe-area feed first, so an insets pass is requested for this activity
            // before the banner load begins.
            ensureSafeAreaFeed(activity);
            final BannerAd ad = getOrCreateBanner(adUnitId);
            // Size and anchor are set on every load, so reloading a cached banner with new
            // arguments reconfigures it.
            ad.setAdSize(adSize);
            ad.setAnchor(toBannerAnchor(position));
            final Map<String, Map<String, Object>> params = sCustomParams.get(adUnitId);
            if (params != null) ad.setCustomParameters(params);

            ad.load(activity);
        });
    }

    @NonNull
    private static BannerAdSize toBannerAdSize(final int sizeType, final int widthDp, final int maxHeightDp) {
        // Non-positive dimensions become null; widthDp 0 and maxHeightDp -1 both mean no value is
        // passed.
        final Integer width = widthDp > 0 ? Integer.valueOf(widthDp) : null;
        final Integer maxHeight = maxHeightDp > 0 ? Integer.valueOf(maxHeightDp) : null;
        // AnchoredAdaptive takes only the width, so maxHeight is ignored for sizeType 1; sizeType
        // 0 and any unknown value fall back to Standard.
        switch (sizeType) {
            case 1:
                return new BannerAdSize.AnchoredAdaptive(width);
            case 2:
                return new BannerAdSize.InlineAdaptive(width, maxHeight);
            case 0:
            default:
                return BannerAdSize.Standard.INSTANCE;
        }
    }

    @NonNull
    private static BannerAnchor toBannerAnchor(final int position) {
        // Only 1 means top; 0, 2 or a negative value all anchor at the bottom.
        return position == 1 ? BannerAnchor.TOP : BannerAnchor.BOTTOM;
    }

    @SuppressWarnings("unused")
    public static void showBanner(@NonNull final String adUnitId) {
        logD("showBanner — adUnitId=" + adUnitId + ", position=" + sBannerPositions.get(adUnitId) + ", cached=" + sBanners.containsKey(adUnitId));
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            // Looked up inside the task so an earlier posted load has cached the banner; a banner
            // never loaded is logged and ignored.
            final BannerAd ad = sBanners.get(adUnitId);
            if (ad == null) {
                logW("showBanner runOnUiThread — no cached banner for adUnitId=" + adUnitId + ", ignoring");
                return;
            }
            // Called again at show time, so the feed is moved to the current activity's root if
            // the activity has changed since load.
            ensureSafeAreaFeed(activity);
            final View adView = ad.getAdView();

            // Falls back to 0, which maps to bottom, when no position is stored.
            final int position = positionOrBottom(sBannerPositions, adUnitId);
            // Gravity mirrors the SDK anchor: 1 gives TOP|CENTER_HORIZONTAL, any other value gives
            // BOTTOM|CENTER_HORIZONTAL.
            final int gravity = (position == 1)
                    ? android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL  // TopCenter
                    : android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;  // BottomCenter
            // The anchor is set again from the cached position so the SDK and the view layout
            // agree.
            ad.setAnchor(toBannerAnchor(position));

            final FrameLayout root = getRootLayout(activity);

            // A view in another parent, or in none, is detached and added with fresh params. A
            // view already in this root only has its gravity updated, which keeps its place in the
            // child order.
            if (adView.getParent() != root) {
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                logD("showBanner runOnUiThread — attaching view, gravity=" + gravity + ", adSize=" + sBannerSizes.get(adUnitId) + " for adUnitId=" + adUnitId);
                // MATCH_PARENT width with WRAP_CONTENT height makes the view span the root
                // horizontally while its height follows the ad content.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        gravity);
                root.addView(adView, lp);
            } else {
                ViewGroup.LayoutParams existing = adView.getLayoutParams();
                // Only FrameLayout params carry gravity; any other params are left untouched.
                if (existing instanceof FrameLayout.LayoutParams) {
                    final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) existing;
                    if (flp.gravity != gravity) {
                        flp.gravity = gravity;
                        // setLayoutParams requests a new layout so the changed gravity takes
                        // effect.
                        adView.setLayoutParams(flp);
                    }
                }
            }
            // Undoes the GONE set by hideBanner before the SDK is asked to show.
            adView.setVisibility(View.VISIBLE);
            ad.show(activity);
        });
    }

    @SuppressWarnings("unused")
    public static void hideBanner(@NonNull final String adUnitId) {
        logD("hideBanner — adUnitId=" + adUnitId);
        runOnUiThread(() -> {
            final BannerAd ad = sBanners.get(adUnitId);
            if (ad == null) {
                logW("hideBanner — no cached banner for adUnitId=" + adUnitId + ", ignoring");
                return;
            }
            // Only visibility changes: the view stays attached and the instance stays cached, so
            // showBanner can bring it back without reloading.
            ad.getAdView().setVisibility(View.GONE);
            logD("hideBanner — banner hidden for adUnitId=" + adUnitId);
        });
    }

    @SuppressWarnings("unused")
    public static void destroyBanner(@NonNull final String adUnitId) {
        logD("destroyBanner — adUnitId=" + adUnitId);
        // Cache entries are removed synchronously, so any showBanner or hideBanner posted after
        // this finds no instance and is ignored.
        final BannerAd ad = sBanners.remove(adUnitId);
        sBannerPositions.remove(adUnitId);
        sBannerSizes.remove(adUnitId);
        if (ad != null) {
            // View detachment is posted because views must be changed on the main thread; the
            // removed instance is captured by the task.
            runOnUiThread(() -> {
                final View adView = ad.getAdView();
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
            });
        }
        logD("destroyBanner — banner removed from cache for adUnitId=" + adUnitId);
    }

    @NonNull
    private static BannerAd getOrCreateBanner(@NonNull final String adUnitId) {
        BannerAd existing = sBanners.get(adUnitId);
        if (existing != null) {
            logD("getOrCreateBanner — reusing cached instance for adUnitId=" + adUnitId);
            return existing;
        }
        logD("getOrCreateBanner — creating new instance for adUnitId=" + adUnitId);
        // The banner view later placed by showBanner comes from this instance's getAdView.
        final BannerAd ad = A11.INSTANCE.getBannerAd(adUnitId);

        ad.setListener(new BannerAdListener() {
            @Override
            public void onBannerAdLoaded(final AdInfo info) {
                logD("onBannerAdLoaded fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                send("OnBannerLoaded", adUnitId, info, null, null);
            }

            @Override
            public void onBannerAdLoadFailed(final LoadError error) {
                logW("onBannerAdLoadFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnBannerLoadFailed", adUnitId, null, error.name(), null);
            }

            @Override
            public void onBannerAdShown(final AdInfo info) {
                logD("onBannerAdShown fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // Banner and MREC shown events do not pause Unity, unlike the full-screen formats.
                send("OnBannerShown", adUnitId, info, null, null);
            }

            @Override
            public void onBannerAdShowFailed(final AdInfo info, final ShowError error) {
                logW("onBannerAdShowFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnBannerShowFailed", adUnitId, info, null, error.name());
            }

            @Override
            public void onBannerAdClicked(final AdInfo info) {
                logD("onBannerAdClicked fired — adUnitId=" + adUnitId);
                send("OnBannerClicked", adUnitId, info, null, null);
            }

            @Override
            public void onBannerAdRevenue(final AdInfo info) {
                logD("onBannerAdRevenue fired — adUnitId=" + adUnitId);
                // Only banner revenue events set keepInBackground true.
                send("OnBannerRevenue", adUnitId, info, null, null, /*keepInBackground*/ true);
            }
        });
        // Banners share the best-loaded listener factory with the other three formats.
        ad.setBestLoadedAdListener(bestLoadedAdListener(adUnitId));

        sBanners.put(adUnitId, ad);
        return ad;
    }

    // -----------------------------------------------------------------------
    // MREC
    // -----------------------------------------------------------------------

    @SuppressWarnings("unused")
    public static void loadMrec(@NonNull final String adUnitId, final int position) {
        logD("loadMrec — adUnitId=" + adUnitId + ", position=" + position + ", cached=" + sMrecs.containsKey(adUnitId));
        // MREC stores only a position; this code sets no size on MREC ads.
        sMrecPositions.put(adUnitId, position);
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            logD("loadMrec runOnUiThread — calling load for adUnitId=" + adUnitId);
            final MrecAd ad = getOrCreateMrec(adUnitId);
            final Map<String, Map<String, Object>> params = sCustomParams.get(adUnitId);
            // Parameters are applied on every load when stored, as for the other formats.
            if (params != null) ad.setCustomParameters(params);
            ad.load(activity);
        });
    }

    @SuppressWarnings("unused")
    public static void showMrec(@NonNull final String adUnitId) {
        logD("showMrec — adUnitId=" + adUnitId + ", position=" + sMrecPositions.get(adUnitId) + ", cached=" + sMrecs.containsKey(adUnitId));
        final android.app.Activity activity = UnityPlayer.currentActivity;
        runOnUiThread(() -> {
            // Looked up inside the task; an MREC never loaded is logged and ignored.
            final MrecAd ad = sMrecs.get(adUnitId);
            if (ad == null) {
                logW("showMrec runOnUiThread — no cached mrec for adUnitId=" + adUnitId + ", ignoring");
                return;
            }
            final View adView = ad.getView();

            // Unlike showBanner, the view is always detached and re-added, even from this same
            // root, so each show gets fresh WRAP_CONTENT params and becomes the last child, drawn
            // above its siblings.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            final FrameLayout root = getRootLayout(activity);
            // Missing positions fall back to 0, meaning bottom.
            final int position = positionOrBottom(sMrecPositions, adUnitId);
            final int gravity = (position == 1)
                    ? android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL
                    : android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;

            logD("showMrec runOnUiThread — attaching view, gravity=" + gravity + " for adUnitId=" + adUnitId);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    gravity);
            // Added before installing the inset listener, because applyInsetMargins needs the
            // margin-capable FrameLayout params that addView assigns.
            root.addView(adView, lp);
            // Margins follow the insets on every later insets pass while the view stays shown.
            installInsetMargins(adView);
            ad.show(activity);
        });
    }

    @SuppressWarnings("unused")
    public static void hideMrec(@NonNull final String adUnitId) {
        logD("hideMrec — adUnitId=" + adUnitId);
        runOnUiThread(() -> {
            final MrecAd ad = sMrecs.get(adUnitId);
            if (ad == null) {
                logW("hideMrec — no cached mrec for adUnitId=" + adUnitId + ", ignoring");
                return;
            }
            final View adView = ad.getView();
            // Clears the insets listener installed by showMrec before detaching; the next showMrec
            // installs a new one.
            uninstallInsetMargins(adView);
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            logD("hideMrec — mrec view removed for adUnitId=" + adUnitId);
        });
    }

    @SuppressWarnings("unused")
    public static void destroyMrec(@NonNull final String adUnitId) {
        logD("destroyMrec — adUnitId=" + adUnitId);
        // Removed from the caches synchronously, so later show, hide or loss calls for this id are
        // ignored.
        final MrecAd ad = sMrecs.remove(adUnitId);
        sMrecPositions.remove(adUnitId);
        if (ad != null) {
            runOnUiThread(() -> {
                final View adView = ad.getView();
                // Same teardown as hideMrec, run on the main thread for the instance removed
                // above.
                uninstallInsetMargins(adView);
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
            });
        }
        logD("destroyMrec — mrec removed from cache for adUnitId=" + adUnitId);
    }

    @NonNull
    private static MrecAd getOrCreateMrec(@NonNull final String adUnitId) {
        MrecAd existing = sMrecs.get(adUnitId);
        if (existing != null) {
            logD("getOrCreateMrec — reusing cached instance for adUnitId=" + adUnitId);
            return existing;
        }
        logD("getOrCreateMrec — creating new instance for adUnitId=" + adUnitId);
        // Instances come from the SDK per id and are wired once here.
        final MrecAd ad = A11.INSTANCE.getMrecAd(adUnitId);

        ad.setListener(new MrecAdListener() {
            @Override
            public void onMrecAdLoaded(final AdInfo info) {
                logD("onMrecAdLoaded fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                send("OnMrecLoaded", adUnitId, info, null, null);
            }

            @Override
            public void onMrecAdLoadFailed(final LoadError error) {
                logW("onMrecAdLoadFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnMrecLoadFailed", adUnitId, null, error.name(), null);
            }

            @Override
            public void onMrecAdShown(final AdInfo info) {
                logD("onMrecAdShown fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "null"));
                // No pause here; MREC views sit inside the Unity layout instead of covering it.
                send("OnMrecShown", adUnitId, info, null, null);
            }

            @Override
            public void onMrecAdShowFailed(final AdInfo info, final ShowError error) {
                logW("onMrecAdShowFailed fired — adUnitId=" + adUnitId + ", error=" + error.name());
                send("OnMrecShowFailed", adUnitId, info, null, error.name());
            }

            @Override
            public void onMrecAdClicked(final AdInfo info) {
                logD("onMrecAdClicked fired — adUnitId=" + adUnitId);
                send("OnMrecClicked", adUnitId, info, null, null);
            }

            @Override
            public void onMrecAdRevenue(final AdInfo info) {
                logD("onMrecAdRevenue fired — adUnitId=" + adUnitId);
                // MREC revenue events carry keepInBackground true like the other formats.
                send("OnMrecRevenue", adUnitId, info, null, null, /*keepInBackground*/ true);
            }
        });
        ad.setBestLoadedAdListener(bestLoadedAdListener(adUnitId));

        // Cached only on the main thread, after listeners are attached.
        sMrecs.put(adUnitId, ad);
        return ad;
    }

    /**
     * Attaches the safe-area feed view to the activity's content root, unless it is already
     * attached there.
     */
    private static void ensureSafeAreaFeed(@NonNull final android.app.Activity activity) {
        final FrameLayout root = getRootLayout(activity);
        // Returns early when the feed is already in this root, so repeated load and show calls add
        // neither a second view nor a second layout listener.
        if (sSafeAreaFeedView != null && sSafeAreaFeedView.getParent() == root) return;
        // A feed left in an earlier activity's root is detached before a new one is built for the
        // current root.
        if (sSafeAreaFeedView != null && sSafeAreaFeedView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sSafeAreaFeedView.getParent()).removeView(sSafeAreaFeedView);
        }
        logD("ensureSafeAreaFeed — attaching safe-area feed view");
        // Re-requests insets whenever the configuration changes.
        final View feed =
                new View(activity) {
                    @Override
                    protected void onConfigurationChanged(
                            @NonNull final android.content.res.Configuration newConfig) {
                        super.onConfigurationChanged(newConfig);
                        // Configuration changes such as rotation can move bars and cutouts, so a
                        // new insets pass is requested.
                        requestApplyInsets();
                    }
                };
        // Each insets pass turns the window insets into a safe-area rect and pushes it to the SDK;
        // the insets are returned unconsumed so sibling views still receive them.
        feed.setOnApplyWindowInsetsListener(
                (v, insets) -> {
                    feedSafeArea(root, getSafeAreaInsets(v, insets));
                    return insets;
                });
        // Zero-by-zero, so it takes no space and gets no touches while still receiving window
        // insets.
        root.addView(feed, new FrameLayout.LayoutParams(0, 0));
        // Requests the first insets pass right away instead of waiting for one to arrive on its
        // own.
        feed.requestApplyInsets();
        // When the root changes size, re-send the last safe area so the SDK gets the new window size.
        root.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Only size changes count; a move with the same width and height does not
                    // re-send. Rotating a 1080x2340 root to 2340x1080 changes both and re-sends.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                        final Rect last = sLastSafeArea;
                        // Skipped until a first insets pass has stored a rect, and skipped for
                        // roots that no longer host the current feed view, so listeners left on
                        // earlier roots do nothing.
                        if (last != null && sSafeAreaFeedView != null && sSafeAreaFeedView.getParent() == v)
                            feedSafeArea((FrameLayout) v, last);
                    }
                });
        // Assigned after both listeners are installed; the layout listener compares against this
        // field when it fires.
        sSafeAreaFeedView = feed;
    }

    /** Remembers the safe area and hands it, with the root size when known, to the SDK. */
    private static void feedSafeArea(
            @NonNull final FrameLayout root, @NonNull final Rect safeAreaRect) {
        // Stored before the SDK call so the layout listener can replay it when the root changes
        // size.
        sLastSafeArea = safeAreaRect;
        WindowSize windowSize = null;
        // Before the first layout the root reports 0x0, so windowSize stays null and only insets
        // are sent; the layout listener re-sends once a real size appears.
        if (root.getWidth() > 0 && root.getHeight() > 0)
            windowSize = new WindowSize(root.getWidth(), root.getHeight());
        // The SDK always receives Manual mode with insets in pixels, as WindowInsets reports them,
        // plus the optional root size.
        A11.INSTANCE.setSafeAreaMode(
                new SafeAreaMode.Manual(
                        new SafeAreaInsets(safeAreaRect.left, safeAreaRect.top, safeAreaRect.right, safeAreaRect.bottom),
                        windowSize));
        logD("feedSafeArea — insets=" + safeAreaRect + ", window=" + windowSize);
    }

    /**
     * Installs an insets listener on the MREC view that keeps its margins clear of the
     * safe-area insets as they change.
     */
    private static void installInsetMargins(@NonNull final View adView) {
        // Replaces any earlier insets listener on the view; requestApplyInsets then runs it for
        // the current window.
        adView.setOnApplyWindowInsetsListener(
                (v, insets) -> {
                    applyInsetMargins(v, insets);
                    return insets;
                });
        adView.requestApplyInsets();
    }

    private static void uninstallInsetMargins(@NonNull final View adView) {
        adView.setOnApplyWindowInsetsListener(null);
    }

    private static void applyInsetMargins(@NonNull final View adView, @NonNull final WindowInsets insets) {
        final ViewGroup.LayoutParams lp = adView.getLayoutParams();
        // Returns early while the view has no margin-capable params, for example before addView
        // assigns them.
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        final Rect safe = getSafeAreaInsets(adView, insets);
        // Horizontal margins are symmetric, taking the larger side so a centred view stays
        // centred; left 0 and right 132 give 132 on both sides.
        final int hMargin = Math.max(safe.left, safe.right);
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        // Params are rewritten only when a margin differs, since setLayoutParams requests a layout
        // that would otherwise follow every insets pass.
        if (mlp.leftMargin != hMargin
                || mlp.topMargin != safe.top
                || mlp.rightMargin != hMargin
                || mlp.bottomMargin != safe.bottom) {
            mlp.setMargins(hMargin, safe.top, hMargin, safe.bottom);
            adView.setLayoutParams(mlp);
            logD("applyInsetMargins — margins set to h="
                    + hMargin
                    + ", t="
                    + safe.top
                    + ", b="
                    + safe.bottom);
        }
    }

    /**
     * Resolves safe-area insets for the window. API 30+: system bars plus display cutout.
     * Older: system window insets, zeroed for bars hidden via SYSTEM_UI_FLAG_FULLSCREEN /
     * SYSTEM_UI_FLAG_HIDE_NAVIGATION on the given view, with display-cutout insets (API 28+)
     * as a floor.
     */
    @NonNull
    private static Rect getSafeAreaInsets(@NonNull final View view, @NonNull final WindowInsets insets) {
        // API 30 and above use the typed insets API; the flag-based path below handles older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return safeAreaApi30(insets);
        }
        // Below API 30 the window's system UI flags decide which insets to ignore. FULLSCREEN
        // hides the status bar, so only the top inset is zeroed for it.
        @SuppressWarnings("deprecation")
        final int uiFlags = view.getWindowSystemUiVisibility();
        @SuppressWarnings("deprecation")
        final boolean fullscreen = (uiFlags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
        @SuppressWarnings("deprecation")
        final boolean hideNav = (uiFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        // HIDE_NAVIGATION zeroes left, right and bottom together, since the navigation bar can sit
        // on any of those edges depending on rotation.
        final Rect safeArea = new Rect(
                hideNav ? 0 : insets.getSystemWindowInsetLeft(),
                fullscreen ? 0 : insets.getSystemWindowInsetTop(),
                hideNav ? 0 : insets.getSystemWindowInsetRight(),
                hideNav ? 0 : insets.getSystemWindowInsetBottom());
        // The cutout acts as a floor on each edge: a top of 0 from fullscreen and a cutout safe
        // top of 88 give 88.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                safeArea.left = Math.max(safeArea.left, cutout.getSafeInsetLeft());
                safeArea.top = Math.max(safeArea.top, cutout.getSafeInsetTop());
                safeArea.right = Math.max(safeArea.right, cutout.getSafeInsetRight());
                safeArea.bottom = Math.max(safeArea.bottom, cutout.getSafeInsetBottom());
            }
        }
        return safeArea;
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static Rect safeAreaApi30(@NonNull final WindowInsets insets) {
        // getInsets reflects the bars currently visible, unlike getInsetsIgnoringVisibility, so
        // hidden bars need no flag checks on this path.
        final Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        return new Rect(i.left, i.top, i.right, i.bottom);
    }

    private static int positionOrBottom(@NonNull final Map<String, Integer> positions, @NonNull final String adUnitId) {
        final Integer position = positions.get(adUnitId);
        // Missing entries default to 0, which toBannerAnchor and the gravity checks treat as
        // bottom.
        return position != null ? position : 0;
    }

    // -----------------------------------------------------------------------
    // Best loaded ad — all four surfaces
    // -----------------------------------------------------------------------

    private static BestLoadedAdListener bestLoadedAdListener(
            @NonNull final String adUnitId) {
        // One factory serves all four formats. The log allows info to be null, and send then
        // writes only adUnitId and keepInBackground.
        return info -> {
            logD("onBestLoadedAdChanged fired — adUnitId=" + adUnitId + ", network=" + (info != null ? info.getAdNetworkName() : "none"));
            send("OnBestLoadedAdChanged", adUnitId, info, null, null);
        };
    }

    /**
     * Returns the SDK's current best loaded ad for {@code adUnitId} as a callback-shaped JSON
     * payload, or null when none is held. Looks up whichever ad surface caches this id.
     */
    @SuppressWarnings("unused")
    @Nullable
    public static String getBestLoadedAd(@NonNull final String adUnitId) {
        // Reads the caches on the calling thread without posting, so the answer returns
        // synchronously to Unity.
        final AdInfo info = bestLoadedAdFor(adUnitId);
        if (info == null) {
            logD("getBestLoadedAd — adUnitId=" + adUnitId + ", no ad held");
            return null;
        }
        try {
            final JSONObject payload = new JSONObject();
            payload.put("adUnitId", adUnitId);
            // Unlike send, no keepInBackground or error key is written.
            putAdInfo(payload, info);
            final String json = payload.toString();
            logD("getBestLoadedAd — adUnitId=" + adUnitId + ", json=" + json);
            return json;
        } catch (final JSONException e) {
            logE("getBestLoadedAd — JSONException while building payload for adUnitId=" + adUnitId);
            return null;
        }
    }

    @Nullable
    private static AdInfo bestLoadedAdFor(@NonNull final String adUnitId) {
        // Formats are checked in a fixed order: interstitial, rewarded, banner, MREC. If one id
        // were cached under several formats, the first match wins.
        final InterstitialAd interstitial = sInterstitials.get(adUnitId);
        if (interstitial != null) return interstitial.getBestLoadedAd();
        final RewardedAd rewarded = sRewardeds.get(adUnitId);
        if (rewarded != null) return rewarded.getBestLoadedAd();
        final BannerAd banner = sBanners.get(adUnitId);
        if (banner != null) return banner.getBestLoadedAd();
        final MrecAd mrec = sMrecs.get(adUnitId);
        if (mrec != null) return mrec.getBestLoadedAd();
        return null;
    }

    /**
     * Forwards a loss-to-external notification, with the price when {@code hasPrice} is true,
     * to the cached ad instance for {@code adUnitId}.
     */
    @SuppressWarnings("unused")
    public static void notifyLossToExternal(@NonNull final String adUnitId, final boolean hasPrice, final double price) {
        logD("notifyLossToExternal — adUnitId=" + adUnitId + ", price="
                + (hasPrice ? String.valueOf(price) : "unknown"));
        runOnUiThread(
                () -> {
                    // hasPrice false passes null instead of 0, so an unknown price stays distinct
                    // from a zero price.
                    final Double resolved = hasPrice ? Double.valueOf(price) : null;
                    // Only ad instances created by an earlier load exist in the caches.
                    final InterstitialAd interstitial = sInterstitials.get(adUnitId);
                    if (interstitial != null) {
                        // Only the first matching format is notified, in the same order as
                        // bestLoadedAdFor.
                        interstitial.notifyLossToExternal(resolved);
                        return;
                    }
                    final RewardedAd rewarded = sRewardeds.get(adUnitId);
                    if (rewarded != null) {
                        rewarded.notifyLossToExternal(resolved);
                        return;
                    }
                    final BannerAd banner = sBanners.get(adUnitId);
                    if (banner != null) {
                        banner.notifyLossToExternal(resolved);
                        return;
                    }
                    final MrecAd mrec = sMrecs.get(adUnitId);
                    if (mrec != null) {
                        mrec.notifyLossToExternal(resolved);
                        return;
                    }
                    logW("notifyLossToExternal — no ad instance found for adUnitId=" + adUnitId
                            + " (never loaded this run), ignoring");
                });
    }

    // -----------------------------------------------------------------------
    // Unity callback dispatch
    // -----------------------------------------------------------------------

    /**
     * Sends with keepInBackground = false.
     */
    private static void send(
            @NonNull final String methodName,
            @NonNull final String adUnitId,
            @Nullable final AdInfo info,
            @Nullable final String loadError,
            @Nullable final String showError) {
        // Used by every listener event except revenue.
        send(methodName, adUnitId, info, loadError, showError, /*keepInBackground*/ false);
    }

    /**
     * Builds the payload, serializes it once, and delivers it to the background callback when one
     * is installed, otherwise via UnitySendMessage.
     */
    private static void send(
            @NonNull final String methodName,
            @NonNull final String adUnitId,
            @Nullable final AdInfo info,
            @Nullable final String loadError,
            @Nullable final String showError,
            final boolean keepInBackground) {
        try {
            final JSONObject payload = new JSONObject();
            payload.put("adUnitId", adUnitId);
            // Present in every payload; false unless a revenue listener passes true.
            payload.put("keepInBackground", keepInBackground);

            if (info != null) {
                putAdInfo(payload, info);
            }

            // Error enum names are converted, NO_FILLS becoming NoFills. Callers pass at most one
            // error; if both were given, the show error would replace the load error under the
            // same key.
            if (loadError != null) {
                payload.put("error", toPascalCase(loadError));
            }
            if (showError != null) {
                payload.put("error", toPascalCase(showError));
            }

            final String json = payload.toString();
            logD("send — method=" + methodName + ", json=" + json);
            // Read once into a local so the null check and the call use the same receiver, even if
            // another thread clears it in between.
            final BackgroundCallback cb = sBackgroundCallback;
            if (cb != null) {
                // A throwing callback is contained so the caller keeps running.
                try {
                    cb.onEvent(methodName, json);
                } catch (final Throwable t) {
                    // Logged and swallowed, so an exception from the host receiver never reaches
                    // the SDK listener.
                    logE("send — background callback threw for method=" + methodName
                            + ", adUnitId=" + adUnitId + ": " + t);
                }
            } else {
                // Without a receiver, the event goes to the Unity GameObject named by CALLBACK_GO,
                // invoking its method named methodName with the JSON as the single string
                // argument.
                UnityPlayer.UnitySendMessage(CALLBACK_GO, methodName, json);
            }
        } catch (final JSONException e) {
            // When building the payload fails, nothing is delivered for this event.
            logE("send — JSONException while building payload for method=" + methodName + ", adUnitId=" + adUnitId);
        }
    }

    /**
     * Populates the JSONObject with all AdInfo fields that Unity needs.
     */
    private static void putAdInfo(@NonNull final JSONObject json,
                                  @NonNull final AdInfo info) throws JSONException {
        // Written unconditionally. org.json drops a key when put is given null, so a null value
        // still leaves it out of the payload.
        json.put("adCallId", info.getAdCallId());
        json.put("sdkAdapter", info.getSdkAdapter());

        // Optional fields — only write when non-null to keep payloads clean.
        if (info.getAdNetworkName() != null) {
            json.put("network", info.getAdNetworkName());
        }
        if (info.getSdkPlacementId() != null) {
            json.put("sdkPlacementId", info.getSdkPlacementId());
        }

        // Revenue + its describing fields (see AdImpressionValue).
        final AdImpressionValue revenue = info.getAdImpressionValue();
        if (revenue != null) {
            // The impression value is converted with doubleValue before it is written.
            json.put("revenue", revenue.getValue().doubleValue());
            if (revenue.getCurrency() != null) {
                json.put("revenueCurrency", revenue.getCurrency());
            }
            // The valuation method name is converted like error names, e.g. AB_CD becomes AbCd.
            json.put("valuationMethod", toPascalCase(revenue.getValuationMethod().name()));
        }

        // extraParametersJson carries the extra parameters as a serialized JSON string.
        final Map<String, Object> extras = info.getExtraParameters();
        if (extras != null && !extras.isEmpty()) {
            // Stored as a string, not a nested object, so Unity receives raw JSON text to parse
            // itself.
            json.put("extraParametersJson", toJsonValue(extras).toString());
        }
    }

    /**
     * Recursively converts a parameter tree into org.json containers for
     * serializing extraParametersJson: Map -> JSONObject, Iterable/array -> JSONArray,
     * scalars pass through. Unsupported leaves are stringified so a single exotic value
     * can't break the whole payload.
     */
    private static Object toJsonValue(@Nullable final Object node) {
        // Null leaves become JSONObject.NULL, so they appear as JSON null instead of dropping the
        // key.
        if (node == null) return JSONObject.NULL;
        if (node instanceof Map) {
            final JSONObject out = new JSONObject();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                // Null keys are skipped; other keys are turned into strings, so integer key 7
                // becomes "7".
                if (entry.getKey() == null) continue;
                try {
                    // put rejects values such as a non-finite double; only that entry is dropped
                    // and the rest of the map is kept.
                    out.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                } catch (final JSONException ignored) {
                }
            }
            return out;
        }
        if (node instanceof Iterable) {
            final JSONArray out = new JSONArray();
            for (final Object item : (Iterable<?>) node) {
                out.put(toJsonValue(item));
            }
            return out;
        }
        // Covers primitive arrays as well, through reflection, since an int[] is neither Iterable
        // nor Object[].
        if (node.getClass().isArray()) {
            final JSONArray out = new JSONArray();
            final int len = java.lang.reflect.Array.getLength(node);
            for (int i = 0; i < len; i++) {
                out.put(toJsonValue(java.lang.reflect.Array.get(node, i)));
            }
            return out;
        }
        if (node instanceof Boolean || node instanceof Number || node instanceof String
                || node instanceof JSONObject || node instanceof JSONArray) {
            return node;
        }
        // Anything else, such as an enum or a custom object, becomes its String.valueOf text.
        return String.valueOf(node);
    }

    /**
     * SCREAMING_SNAKE_CASE to PascalCase (e.g. "NO_FILLS" -> "NoFills").
     */
    @NonNull
    private static String toPascalCase(@NonNull final String screaming) {
        final StringBuilder sb = new StringBuilder();
        boolean nextUpper = true;
        // Underscores are dropped and mark the next letter as upper case; every other character is
        // lower-cased. "ABC_DEF" gives A, bc, D, ef = "AbcDef", and leading or doubled underscores
        // add nothing.
        for (final char c : screaming.toCharArray()) {
            if (c == '_') {
                nextUpper = true;
            } else {
                sb.append(nextUpper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                nextUpper = false;
            }
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------

    private static FrameLayout getRootLayout(@NonNull final android.app.Activity activity) {
        // Precondition: the content root is a FrameLayout, because the generic findViewById result
        // is cast to that type here.
        return activity.findViewById(android.R.id.content);
    }

    private static void runOnUiThread(@NonNull final Runnable task) {
        // Always posts, even from the main thread, so tasks run after the current message finishes
        // and in submission order.
        sUiHandler.post(task);
    }

    /**
     * Pauses the Unity render loop when an interstitial or rewarded ad is shown.
     */
    private static void pauseUnity() {
        logD("pauseUnity — attempting to pause Unity render loop");
        // Called from shown listeners only for interstitial and rewarded ads.
        callUnityLifecycle("pause");
    }

    /**
     * Resumes the Unity render loop when an interstitial or rewarded ad closes.
     */
    private static void resumeUnity() {
        logD("resumeUnity — attempting to resume Unity render loop");
        callUnityLifecycle("resume");
    }

    /**
     * Reads the current activity's mUnityPlayer field via reflection and invokes the named
     * public no-arg UnityPlayer method on it.
     *
     * @param methodName "pause" or "resume"
     */
    private static void callUnityLifecycle(@NonNull final String methodName) {
        try {
            android.app.Activity activity = UnityPlayer.currentActivity;
            // Searches the activity's class and its superclasses for a field named mUnityPlayer; a
            // missing field only logs a warning.
            java.lang.reflect.Field field = findField(activity.getClass(), "mUnityPlayer");
            if (field == null) {
                logW("callUnityLifecycle(" + methodName + ") — mUnityPlayer field not found, skipping");
                return;
            }
            // Needed because the field may be private or protected in the activity class.
            field.setAccessible(true);
            Object unityPlayer = field.get(activity);
            if (unityPlayer instanceof UnityPlayer) {
                logD("callUnityLifecycle(" + methodName + ") — UnityPlayer instance found, invoking");
                // Looked up among UnityPlayer's public methods; "pause" invokes pause() with no
                // arguments on the instance read from the field.
                UnityPlayer.class.getMethod(methodName).invoke(unityPlayer);
            } else {
                logW("callUnityLifecycle(" + methodName + ") — mUnityPlayer field exists but is not a UnityPlayer instance (got " + (unityPlayer != null ? unityPlayer.getClass().getName() : "null") + ")");
            }
        } catch (Exception e) {
            // Reflection failures are caught and logged, so the ad callback still sends its event
            // afterwards.
            logE("callUnityLifecycle(" + methodName + ") — exception: " + e.getMessage());
        }
    }

    private static java.lang.reflect.Field findField(@NonNull Class<?> clazz, @NonNull String name) {
        // Walks up the hierarchy because getDeclaredField only sees fields declared on that exact
        // class; the loop ends with null after Object.
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
