package com.yourcompany.backmonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

/**
 * Monitors Android back button presses on all activities.
 * <p>
 * How it works:
 *   1. ActivityLifecycleCallbacks intercept every activity resumption
 *   2. Each Activity's Window.Callback is wrapped to intercept dispatchKeyEvent
 *   3. When the user presses back, we set a flag AND record if it closed the activity
 */
public class BackButtonMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so that flags written on the UI thread are seen by callers on other threads.
     */
    private static volatile boolean backPressed = false;
    private static volatile boolean backCausedClose = false;
    private static volatile boolean isMonitoring = false;

    private static BackButtonMonitor instance;
    private String unityActivityName;

    /**
     * Call once at app start to register the monitor.
     * Must be called after UnityPlayer is available.
     */
    public static void init() {
        if (instance != null) return;
        Activity unityActivity = UnityPlayer.currentActivity;
        // With no current activity, nothing is registered and instance stays null, so a later init
        // call can still succeed.
        if (unityActivity == null) return;

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because two init calls can both pass the first
                // check before either posted runnable runs. This keeps a single registration.
                if (instance != null) return;
                Activity unityActivity = UnityPlayer.currentActivity;
                if (unityActivity == null) return;

                instance = new BackButtonMonitor();
                // Matching is by class name, so every instance of the Unity activity class is
                // skipped.
                instance.unityActivityName = unityActivity.getClass().getName();
                unityActivity.getApplication().registerActivityLifecycleCallbacks(instance);

            }
        });
    }

    // --- Public API ---

    /** Reset state and start listening for back presses. */
    public static void startMonitoring() {
        backPressed = false;
        backCausedClose = false;
        isMonitoring = true;
    }

    /** Stop listening — back presses on other activities are ignored. */
    public static void stopMonitoring() {
        isMonitoring = false;
    }

    /** True if the user pressed back while monitoring was active. */
    public static boolean wasBackPressed() {
        return backPressed;
    }

    /** True if the back press closed the top activity (not the Unity player). */
    public static boolean didBackCauseClose() {
        return backCausedClose;
    }

    /** Reset all state. */
    public static void reset() {
        backPressed = false;
        backCausedClose = false;
        isMonitoring = false;
    }

    // --- Activity lifecycle (auto-installs the key monitor) ---

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Only activities resumed while monitoring get hooked. A wrapper stays installed after
        // stopMonitoring, and the isMonitoring check in dispatchKeyEvent mutes it.
        if (!isMonitoring) return;
        // Skip the Unity player activity
        if (activity.getClass().getName().equals(unityActivityName)) return;
        hookWindowCallback(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    // --- Hooking ---

    private void hookWindowCallback(Activity activity) {
        try {
            Window window = activity.getWindow();
            if (window == null) return;

            Window.Callback existing = window.getCallback();
            // Repeated resumes would otherwise stack wrappers and record one press several times.
            if (existing instanceof BackButtonCallbackWrapper) {
                return; // already hooked
            }

            window.setCallback(new BackButtonCallbackWrapper(existing, activity));
        } catch (Exception ignored) {
            // Never crash the app
        }
    }

    // --- Callback wrapper ---

    /**
     * Wraps the existing Window.Callback to intercept dispatchKeyEvent.
     * When ACTION_UP fires for KEYCODE_BACK on a monitored activity,
     * we set backPressed=true and check if the activity is finishing.
     */
    private static class BackButtonCallbackWrapper extends WindowCallbackWrapper {
        private final WeakReference<Activity> activityRef;

        public BackButtonCallbackWrapper(Window.Callback wrapped, Activity activity) {
            super(wrapped);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (isMonitoring && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        // Read before dispatching so that only a finish that starts during this
                        // back press counts as a close, not one already under way.
                        boolean wasFinishing = activity.isFinishing();
                        backPressed = true;

                        // The event is dispatched here and this result returned, so the handler
                        // runs only once and isFinishing can be checked after it.
                        boolean handled = super.dispatchKeyEvent(event);

                        // If the activity just started finishing, the user's back press closed it
                        if (!wasFinishing && activity.isFinishing()) {
                            backCausedClose = true;
                        }

                        return handled;
                    } else {
                        // If the activity has been collected, the press is still recorded and the
                        // event still goes to the wrapped callback below.
                        backPressed = true;
                    }
                }
            }

            return super.dispatchKeyEvent(event);
        }
    }
}
