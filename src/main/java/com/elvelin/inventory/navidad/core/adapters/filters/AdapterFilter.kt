package com.elvelin.inventory.navidad.core.adapters.filters

/** Decides whether an adapter may load for a request. */
interface AdapterFilter
