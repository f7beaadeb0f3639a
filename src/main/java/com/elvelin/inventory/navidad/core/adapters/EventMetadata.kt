package com.elvelin.inventory.navidad.core.adapters

/** The price-discovery context of the call that loaded the adapter, for the adapter's events. */
class EventMetadata(val data: Map<String, Any?>)
