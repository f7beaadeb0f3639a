package com.elvelin.inventory.navidad.core.common

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.Flow

/** The process lifecycle: started while any activity of the app is started. */
interface AppLifecycleProvider {
    /** ON_START when the first activity starts, ON_STOP when the last one stops. */
    val events: Flow<Lifecycle.Event>

    fun isStarted(): Boolean
}
