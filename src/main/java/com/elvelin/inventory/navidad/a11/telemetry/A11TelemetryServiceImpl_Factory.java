/*
 * Builds A11TelemetryServiceImpl objects for dependency injection from nine providers, one for
 * each constructor argument. The constructor and create only store the providers. Each get() call
 * then asks every provider for a value and passes the results to newInstance. newInstance is the
 * single place that calls the service's constructor, and code that already holds the dependencies
 * can call it directly without providers. The factory keeps no state beyond these provider
 * references.
 */
package com.elvelin.inventory.navidad.a11.telemetry;

import com.elvelin.inventory.navidad.a11.config.A11ConfigService;
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher;
import com.elvelin.inventory.navidad.a11.telemetry.crypto.JweEncryptor;
import com.elvelin.inventory.navidad.a11.telemetry.delivery.TelemetryDeliveryQueue;
import com.elvelin.inventory.navidad.a11.telemetry.heartbeat.UtcDayTracker;
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailurePayloadBuilder;
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitPayloadBuilder;
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

/**
 * Factory for {@link A11TelemetryServiceImpl}.
 *
 * Dagger generated file
 */
public final class A11TelemetryServiceImpl_Factory implements Factory<A11TelemetryServiceImpl> {
  /**
   * Providers are kept unresolved, so building the factory creates none of the service's
   * dependencies; they are first requested inside get().
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<A11ConfigService> configServiceProvider;

  private final Provider<A11ConfigFetcher> configFetcherProvider;

  private final Provider<InitPayloadBuilder> initPayloadBuilderProvider;

  private final Provider<FailurePayloadBuilder> failurePayloadBuilderProvider;

  private final Provider<JweEncryptor> encryptorProvider;

  private final Provider<TelemetryDeliveryQueue> queueProvider;

  private final Provider<AppLifecycleProvider> appLifecycleProvider;

  private final Provider<UtcDayTracker> dayTrackerProvider;

  public A11TelemetryServiceImpl_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<A11ConfigService> configServiceProvider,
      Provider<A11ConfigFetcher> configFetcherProvider,
      Provider<InitPayloadBuilder> initPayloadBuilderProvider,
      Provider<FailurePayloadBuilder> failurePayloadBuilderProvider,
      Provider<JweEncryptor> encryptorProvider, Provider<TelemetryDeliveryQueue> queueProvider,
      Provider<AppLifecycleProvider> appLifecycleProvider,
      Provider<UtcDayTracker> dayTrackerProvider) {
    this.scopeProvider = scopeProvider;
    this.configServiceProvider = configServiceProvider;
    this.configFetcherProvider = configFetcherProvider;
    this.initPayloadBuilderProvider = initPayloadBuilderProvider;
    this.failurePayloadBuilderProvider = failurePayloadBuilderProvider;
    this.encryptorProvider = encryptorProvider;
    this.queueProvider = queueProvider;
    this.appLifecycleProvider = appLifecycleProvider;
    this.dayTrackerProvider = dayTrackerProvider;
  }

  @Override
  public A11TelemetryServiceImpl get() {
    // Every call asks all nine providers again and builds a new service. Whether the dependencies
    // are shared between services depends on how each provider is scoped. The providers are called
    // left to right, so if one throws, the later ones are never asked.
    return newInstance(scopeProvider.get(), configServiceProvider.get(), configFetcherProvider.get(), initPayloadBuilderProvider.get(), failurePayloadBuilderProvider.get(), encryptorProvider.get(), queueProvider.get(), appLifecycleProvider.get(), dayTrackerProvider.get());
  }

  /**
   * Static entry point with the same effect as the constructor.
   */
  public static A11TelemetryServiceImpl_Factory create(Provider<CoroutineScope> scopeProvider,
      Provider<A11ConfigService> configServiceProvider,
      Provider<A11ConfigFetcher> configFetcherProvider,
      Provider<InitPayloadBuilder> initPayloadBuilderProvider,
      Provider<FailurePayloadBuilder> failurePayloadBuilderProvider,
      Provider<JweEncryptor> encryptorProvider, Provider<TelemetryDeliveryQueue> queueProvider,
      Provider<AppLifecycleProvider> appLifecycleProvider,
      Provider<UtcDayTracker> dayTrackerProvider) {
    return new A11TelemetryServiceImpl_Factory(scopeProvider, configServiceProvider, configFetcherProvider, initPayloadBuilderProvider, failurePayloadBuilderProvider, encryptorProvider, queueProvider, appLifecycleProvider, dayTrackerProvider);
  }

  /**
   * Arguments are passed by position, so their order here must stay in step with both get() and
   * the A11TelemetryServiceImpl constructor when a dependency is added or reordered.
   */
  public static A11TelemetryServiceImpl newInstance(CoroutineScope scope,
      A11ConfigService configService, A11ConfigFetcher configFetcher,
      InitPayloadBuilder initPayloadBuilder, FailurePayloadBuilder failurePayloadBuilder,
      JweEncryptor encryptor, TelemetryDeliveryQueue queue,
      AppLifecycleProvider appLifecycleProvider, UtcDayTracker dayTracker) {
    return new A11TelemetryServiceImpl(scope, configService, configFetcher, initPayloadBuilder, failurePayloadBuilder, encryptor, queue, appLifecycleProvider, dayTracker);
  }
}
