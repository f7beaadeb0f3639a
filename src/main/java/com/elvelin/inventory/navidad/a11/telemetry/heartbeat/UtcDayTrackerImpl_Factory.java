/*
 * Creates UtcDayTrackerImpl for injection. SharedPreferences is handed over as a Lazy built with
 * DoubleCheck.lazy, so the preferences are obtained only on the tracker's first Lazy.get() and
 * that tracker reuses them afterwards.
 */
package com.elvelin.inventory.navidad.a11.telemetry.heartbeat;

import android.content.SharedPreferences;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class UtcDayTrackerImpl_Factory implements Factory<UtcDayTrackerImpl> {
  private final Provider<SharedPreferences> prefsProvider;

  public UtcDayTrackerImpl_Factory(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public UtcDayTrackerImpl get() {
    // Each get() wraps the provider in a new Lazy, so separate trackers do not share the memoized
    // preferences.
    return newInstance(DoubleCheck.lazy(prefsProvider));
  }

  public static UtcDayTrackerImpl_Factory create(Provider<SharedPreferences> prefsProvider) {
    return new UtcDayTrackerImpl_Factory(prefsProvider);
  }

  public static UtcDayTrackerImpl newInstance(Lazy<SharedPreferences> prefs) {
    return new UtcDayTrackerImpl(prefs);
  }
}
