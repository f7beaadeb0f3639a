package com.elvelin.inventory.navidad.core.selection.context

/** What the unit's selector controller passes along with a selection. */
open class SelectorControllerContext
