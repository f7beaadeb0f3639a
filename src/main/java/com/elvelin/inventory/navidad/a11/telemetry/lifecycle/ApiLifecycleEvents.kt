package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import com.elvelin.inventory.navidad.core.adapters.dispatcher.toLifecycleAdInfoPayload
import com.elvelin.sirius.api.AdInfo

/**
 * Creates an API lifecycle event. The ad info payload is attached only when [includeAdInfo]
 * is true; the selection/cacher context plus the external floor/price go into the [eventData]
 * block. The adapter and adCallId are taken from [adInfo].
 */
internal fun apiLifecycleEvent(
	eventId: String,
	adUnit: AdUnits,
	adInfo: AdInfo? = null,
	failReason: String? = null,
	includeAdInfo: Boolean = false,
	selectionId: Long? = null,
	cacherId: String? = null,
	externalFloorPrice: Double? = null,
	externalPrice: Double? = null,
): LifecycleEvent = LifecycleEvent(
	eventId = eventId,
	adUnit = adUnit.id,
	adapterType = adInfo?.sdkAdapter,
	adCallId = adInfo?.adCallId,
	failReason = failReason,
	adInfoData = if (includeAdInfo) adInfo.toLifecycleAdInfoPayload() else null,
	eventData = apiEventData(selectionId, cacherId, externalFloorPrice, externalPrice),
)

/**
 * Builds the api-client event data block from the selection/cacher context and the external
 * floor/price. Returns null when none of them is set. All other fields stay null.
 */
private fun apiEventData(
	selectionId: Long?,
	cacherId: String?,
	externalFloorPrice: Double?,
	externalPrice: Double?,
): LifecycleEventDataPayload? {
	// Each argument passed to the payload below must appear in this check; otherwise an event
	// carrying only that argument would get no block.
	if (selectionId == null && cacherId == null && externalFloorPrice == null && externalPrice == null) {
		return null
	}
	// A single set value is enough: selectionId = 7 with the rest null yields a payload whose
	// cacherId and both prices are null.
	return LifecycleEventDataPayload(
		adSelectionId = selectionId,
		cacherId = cacherId,
		externalFloorPrice = externalFloorPrice,
		externalPrice = externalPrice,
	)
}
