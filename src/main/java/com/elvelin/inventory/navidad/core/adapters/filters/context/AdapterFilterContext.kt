package com.elvelin.inventory.navidad.core.adapters.filters.context

/** What an [com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter] judges an adapter by. */
interface AdapterFilterContext
