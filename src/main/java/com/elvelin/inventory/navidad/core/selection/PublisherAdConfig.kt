package com.elvelin.inventory.navidad.core.selection

import java.math.BigDecimal

/** What the app set for a load: its floor (eCPM) and the custom parameters. */
class PublisherAdConfig(
    val floorPrice: BigDecimal? = null,
    val customParameters: Map<String, Any?>? = null,
)
