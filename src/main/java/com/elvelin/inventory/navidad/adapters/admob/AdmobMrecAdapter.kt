/*
 * Serves MREC ads by handing each call to an AdmobBannerAdapter whose size is fixed to the MREC
 * size. init reports success at once. load, show and clean are forwarded, and closeAd does
 * nothing.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.app.Activity
import android.content.Context
import android.view.View

import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.MrecAdProviderProxy
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AdapterPrivacy
import com.elvelin.inventory.navidad.AppServices

internal class AdmobMrecAdapter(
  placements: Map<String, String>,
  payload: Map<String, Any?>,
  isIba: Boolean,
  appServices: AppServices
) : MrecAdProviderProxy {
  override val reportsImpressionLevelRevenue: Boolean
    get() = true
  private val bannerAdapter = AdmobBannerAdapter(placements, payload, isIba, appServices)

  init {
    // The size is set at construction, so it is already in place before any load is forwarded.
    bannerAdapter.adSize = A11MrecSize
  }

  override fun init(
    context: Context,
    data: LegislationData,
    onResolution: (InitStatus) -> Unit,
    onPrivacy: (AdapterPrivacy) -> Unit
  ) {
    onResolution.invoke(InitStatus.Initialized)
  }

  override suspend fun load(
    activity: Activity,
    callback: AdProviderProxyCallback
  ) {
    bannerAdapter.load(activity, callback)
  }

  override fun show(): View? {
    return bannerAdapter.show()
  }

  override fun closeAd() {
  }

  override fun clean() {
    bannerAdapter.clean()
  }
}
