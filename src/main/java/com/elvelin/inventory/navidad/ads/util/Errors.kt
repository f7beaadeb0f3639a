package com.elvelin.inventory.navidad.ads.util

import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError

/** Why the load failed, as the app is told; an error that does not say is an internal one. */
fun SiriusError.toLoadError(): LoadError = loadError ?: LoadError.INTERNAL_ERROR

/** Why the show failed, as the app is told; an error that does not say is an internal one. */
fun SiriusError.toShowError(): ShowError = when (showCode) {
    ShowCode.NOT_READY -> ShowError.NOT_LOADED
    ShowCode.AD_EXPIRED -> ShowError.AD_EXPIRED
    ShowCode.MISSING_VIEW_CONTAINER -> ShowError.MISSING_VIEW_CONTAINER
    ShowCode.SHOW_FAILED, null -> ShowError.INTERNAL_ERROR
}

/** The fail reason of an api-ad-load-failed event, e.g. "no-fill". */
fun SiriusError.toApiLoadFailReason(): String? = toLoadError().name.toFailReason()

/** The fail reason of an api-ad-show-failed event, e.g. "not-loaded". */
fun SiriusError.toApiShowFailReason(): String? = toShowError().name.toFailReason()

private fun String.toFailReason() = lowercase().replace('_', '-')
