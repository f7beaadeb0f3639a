package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

/**
 * String constants for lifecycle event IDs.
 *
 * Every ID declared here must also be listed in ALL by hand; a constant left out of that set
 * compiles fine but is absent from ALL.
 *
 * Each value is its constant name lowercased with hyphens, including the group prefix, e.g.
 * INT_SELECTION_START_FAILED becomes "int-selection-start-failed". Changing a string changes
 * the ID every caller and ALL carry, while the constant name stays the same.
 */
object LifecycleEventIds {
	// api-client lifecycle events
	const val API_EXTERNAL_LOSS = "api-external-loss"
	const val API_AD_LOAD = "api-ad-load"
	const val API_AD_LOAD_FAILED = "api-ad-load-failed"
	const val API_AD_LOADED = "api-ad-loaded"
	const val API_AD_SHOW = "api-ad-show"
	const val API_AD_SHOW_FAILED = "api-ad-show-failed"
	const val API_AD_SHOWN_CALLBACK = "api-ad-shown-callback"
	const val API_AD_REVENUE = "api-ad-revenue"
	const val API_AD_CLICKED = "api-ad-clicked"
	const val API_REWARD_EARNED = "api-reward-earned"
	const val API_AD_EXPANDED = "api-ad-expanded"
	const val API_AD_COLLAPSED = "api-ad-collapsed"
	const val API_AD_CLOSED = "api-ad-closed"

	// core-infra lifecycle events
	const val INT_SELECTION_STARTED = "int-selection-started"
	const val INT_SELECTION_START_FAILED = "int-selection-start-failed"
	const val INT_SELECTOR_STARTED = "int-selector-started"
	const val INT_SELECTOR_START_FAILED = "int-selector-start-failed"
	const val INT_RTB_LOADER_REQUEST_FILTERED = "int-rtb-loader-request-filtered"
	const val INT_AD_REQUEST_FILTERED = "int-ad-request-filtered"
	const val INT_SELECTOR_FINISHED = "int-selector-finished"
	const val INT_SELECTOR_STOPPED = "int-selector-stopped"
	const val INT_SELECTION_FINISHED = "int-selection-finished"
	const val INT_AD_RETRIEVED = "int-ad-retrieved"
	const val INT_SELECTION_BLOCK_STARTED = "int-selection-block-started"
	const val INT_SELECTION_BLOCK_FINISHED = "int-selection-block-finished"
	const val INT_SELECTION_BLOCK_START_FAILED = "int-selection-block-start-failed"
	const val INT_AD_CACHE_PURGE = "int-ad-cache-purge"
	const val INT_AD_CACHE_DISCARD = "int-ad-cache-discard"

	// network-adapters lifecycle events
	const val ADP_RTB_LOADER_REQUESTED = "adp-rtb-loader-requested"
	const val ADP_RTB_LOADER_LOADED = "adp-rtb-loader-loaded"
	const val ADP_RTB_LOADER_LOAD_FAILED = "adp-rtb-loader-load-failed"
	const val ADP_RTB_LOADER_NOFILL = "adp-rtb-loader-nofill"
	const val ADP_AD_REQUESTED = "adp-ad-requested"
	const val ADP_AD_LOADED = "adp-ad-loaded"
	const val ADP_AD_LOAD_FAILED = "adp-ad-load-failed"
	const val ADP_AD_LOAD_NOFILL = "adp-ad-load-nofill"
	const val ADP_AD_SHOW = "adp-ad-show"
	const val ADP_AD_SHOW_FAILED = "adp-ad-show-failed"
	const val ADP_AD_SHOWN_CALLBACK = "adp-ad-shown-callback"
	const val ADP_AD_REVENUE = "adp-ad-revenue"
	const val ADP_AD_CLICKED = "adp-ad-clicked"
	const val ADP_REWARD_EARNED = "adp-reward-earned"
	const val ADP_AD_EXPANDED = "adp-ad-expanded"
	const val ADP_AD_COLLAPSED = "adp-ad-collapsed"
	const val ADP_AD_CLOSED = "adp-ad-closed"

	/**
	 * All lifecycle event IDs.
	 *
	 * ALL holds 45 distinct IDs: 13 api-, 15 int- and 17 adp-. Because it is a Set, a string
	 * reused by two constants collapses to one entry and the count drops without any error.
	 */
	val ALL = setOf(
		API_EXTERNAL_LOSS, API_AD_LOAD, API_AD_LOAD_FAILED,
		API_AD_LOADED, API_AD_SHOW, API_AD_SHOW_FAILED,
		API_AD_SHOWN_CALLBACK, API_AD_REVENUE, API_AD_CLICKED,
		API_REWARD_EARNED, API_AD_EXPANDED, API_AD_COLLAPSED,
		API_AD_CLOSED,
		INT_SELECTION_STARTED, INT_SELECTION_START_FAILED,
		INT_SELECTOR_STARTED, INT_SELECTOR_START_FAILED,
		INT_RTB_LOADER_REQUEST_FILTERED, INT_AD_REQUEST_FILTERED,
		INT_SELECTOR_FINISHED, INT_SELECTOR_STOPPED,
		INT_SELECTION_FINISHED, INT_AD_RETRIEVED,
		INT_SELECTION_BLOCK_STARTED, INT_SELECTION_BLOCK_FINISHED,
		INT_SELECTION_BLOCK_START_FAILED,
		INT_AD_CACHE_PURGE, INT_AD_CACHE_DISCARD,
		ADP_RTB_LOADER_REQUESTED, ADP_RTB_LOADER_LOADED,
		ADP_RTB_LOADER_LOAD_FAILED, ADP_RTB_LOADER_NOFILL,
		ADP_AD_REQUESTED, ADP_AD_LOADED,
		ADP_AD_LOAD_FAILED, ADP_AD_LOAD_NOFILL,
		ADP_AD_SHOW, ADP_AD_SHOW_FAILED,
		ADP_AD_SHOWN_CALLBACK, ADP_AD_REVENUE,
		ADP_AD_CLICKED, ADP_REWARD_EARNED,
		ADP_AD_EXPANDED, ADP_AD_COLLAPSED,
		ADP_AD_CLOSED,
	)
}
