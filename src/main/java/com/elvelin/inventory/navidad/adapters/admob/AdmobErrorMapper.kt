/*
 * Converts Google Mobile Ads failures into the inventory API's error types. Load failures are
 * sorted by the SDK's AdRequest error constants, and show failures by a raw integer code.
 */
package com.elvelin.inventory.navidad.adapters.admob

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class AdmobErrorMapper {
    fun mapError(sdkErrorCode: String?, error: LoadAdError): AdRequestError {
        return AdRequestError(
            errorCode = when (sdkErrorCode?.toInt()) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> AdAdapterLoadErrors.SDK_INTERNAL_ERROR
                AdRequest.ERROR_CODE_INVALID_REQUEST -> AdAdapterLoadErrors.SDK_INVALID_REQUEST
                AdRequest.ERROR_CODE_NETWORK_ERROR -> AdAdapterLoadErrors.SDK_NETWORK_ERROR
                AdRequest.ERROR_CODE_NO_FILL -> AdAdapterLoadErrors.NO_FILL
                else -> AdAdapterLoadErrors.OTHER
            },
            errorMessage = error.message,
            adNetworkErrorCode = sdkErrorCode,
            adNetworkErrorMessage = null
        )
    }

    fun mapShowError(admobErrorCode: Int, errorMessage: String): AdShowError {
        return AdShowError(
            errorCode = when (admobErrorCode) {
                // Only code 0 is singled out; every other value maps to OTHER.
                0 -> AdAdapterShowErrors.AD_INCOMPLETE
                else -> AdAdapterShowErrors.OTHER
            },
            errorMessage = errorMessage
        )
    }
}
