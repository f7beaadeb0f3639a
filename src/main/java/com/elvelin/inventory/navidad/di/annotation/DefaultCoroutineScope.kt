package com.elvelin.inventory.navidad.di.annotation

import javax.inject.Qualifier

/** Marks the SDK's background scope: a SupervisorJob on Dispatchers.Default. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultCoroutineScope
