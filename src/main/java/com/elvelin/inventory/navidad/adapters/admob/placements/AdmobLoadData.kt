package com.elvelin.inventory.navidad.adapters.admob.placements

import android.app.Activity
import com.google.android.gms.ads.AdRequest

/**
 * Pass data used across all loads
 */
data class AdmobLoadData(
    val activity: Activity,
    val adUnitId: String,
    val adRequest: AdRequest
)
