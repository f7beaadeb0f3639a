package com.elvelin.inventory.navidad.adapters.rtb

/** An adapter that gives the header-bidding request its signals and renders the winning bid. */
interface RtbDataConsumerAdapter
