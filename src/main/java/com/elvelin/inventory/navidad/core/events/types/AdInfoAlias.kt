package com.elvelin.inventory.navidad.core.events.types

/** The ad info the engine passes on is the public one. */
typealias AdInfo = com.elvelin.sirius.api.AdInfo
