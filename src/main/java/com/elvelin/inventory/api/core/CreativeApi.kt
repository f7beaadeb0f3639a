package com.elvelin.inventory.api.core

/** The creative frameworks an adapter can render, as OpenRTB API framework codes (e.g. 5 for MRAID 2); none for a network's own markup. */
class CreativeApi(val frameworks: List<Int>)
