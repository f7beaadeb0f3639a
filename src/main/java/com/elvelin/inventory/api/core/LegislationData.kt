package com.elvelin.inventory.api.core

/** The legislation a network's SDK is set up under; its contents come with the code that reads them. */
class LegislationData
