/*
 * Turns a Google ad load error code, given as a string, into the framework's AdRequestError,
 * classifying the four known AdRequest codes and treating anything else as OTHER.
 */
package com.elvelin.inventory.navidad.adapters.adx

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.google.android.gms.ads.AdRequest

internal class AdxErrorMapper {
	fun mapError(sdkErrorCode: String?, errorMessage: String?, errorDomain: String?): AdRequestError {
		// A null code gives OTHER with only the message, carrying no code or domain.
		if (sdkErrorCode == null) return AdRequestError(
			AdAdapterLoadErrors.OTHER,
			errorMessage,
		)

		// A non-numeric code is classified as OTHER but keeps its raw text as the code.
		val errorCode = sdkErrorCode.toIntOrNull() ?: return AdRequestError(
			AdAdapterLoadErrors.OTHER,
			errorMessage,
			sdkErrorCode,
			errorDomain,
		)

		val errorType = when (errorCode) {
			AdRequest.ERROR_CODE_INTERNAL_ERROR -> AdAdapterLoadErrors.SDK_INTERNAL_ERROR
			AdRequest.ERROR_CODE_INVALID_REQUEST -> AdAdapterLoadErrors.SDK_INVALID_REQUEST
			AdRequest.ERROR_CODE_NETWORK_ERROR -> AdAdapterLoadErrors.SDK_NETWORK_ERROR
			AdRequest.ERROR_CODE_NO_FILL -> AdAdapterLoadErrors.NO_FILL
			else -> AdAdapterLoadErrors.OTHER
		}

		// The parsed int is turned back into a string, so "03" is reported as "3" and mapped to
		// NO_FILL.
		return AdRequestError(errorType, errorMessage, errorCode.toString(), errorDomain)
	}
}
