package com.elvelin.inventory.navidad.core.adapters.dispatcher

/** Routes an adapter's events to their listeners. */
interface AdAdapterCallbackDispatcher
