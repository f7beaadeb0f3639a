package com.elvelin.inventory.navidad.core.common

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Follows the process lifecycle through the activity callbacks of [application]. Activities that
 * started before it was made are not seen, so the first state comes from the process importance.
 */
class AppLifecycleProviderImpl(val application: Application) :
    AppLifecycleProvider, Application.ActivityLifecycleCallbacks {

    private val eventFlow = MutableSharedFlow<Lifecycle.Event>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: Flow<Lifecycle.Event> = eventFlow.asSharedFlow()

    private var startedActivities = 0

    @Volatile
    private var started = ActivityManager.RunningAppProcessInfo()
        .also { ActivityManager.getMyMemoryState(it) }
        .importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun isStarted(): Boolean = started

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (!started) {
            started = true
            eventFlow.tryEmit(Lifecycle.Event.ON_START)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Activities started before this provider are not counted, so the count stops at zero.
        startedActivities = maxOf(0, startedActivities - 1)
        // An activity recreated for a configuration change starts again at once.
        if (startedActivities == 0 && started && !activity.isChangingConfigurations) {
            started = false
            eventFlow.tryEmit(Lifecycle.Event.ON_STOP)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
