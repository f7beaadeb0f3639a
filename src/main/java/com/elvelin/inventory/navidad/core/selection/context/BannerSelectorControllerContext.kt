package com.elvelin.inventory.navidad.core.selection.context

import com.elvelin.inventory.api.a11.A11BannerAdSize

/** A banner's selection: its adapters load ads of [adSize]. */
class BannerSelectorControllerContext(val adSize: A11BannerAdSize) : SelectorControllerContext()
