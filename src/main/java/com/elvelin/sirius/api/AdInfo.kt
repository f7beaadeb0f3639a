package com.elvelin.sirius.api

/** What the SDK tells about an ad it loaded or showed. */
data class AdInfo(
    val adCallId: String,
    val sdkAdapter: String,
    val adNetworkName: String? = null,
    val sdkPlacementId: String? = null,
    val adImpressionValue: AdImpressionValue? = null,
    val extraParameters: Map<String, Any?>? = null,
)

/** The revenue of one impression. */
data class AdImpressionValue(
    val value: Number,
    val currency: String?,
    val valuationMethod: ValuationMethod,
) {
    enum class ValuationMethod { PRECISE, ESTIMATED, MANUAL, UNKNOWN }
}
