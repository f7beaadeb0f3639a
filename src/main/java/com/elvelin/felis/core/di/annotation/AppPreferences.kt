package com.elvelin.felis.core.di.annotation

import javax.inject.Qualifier

/** Marks the SDK's main SharedPreferences. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class AppPreferences
