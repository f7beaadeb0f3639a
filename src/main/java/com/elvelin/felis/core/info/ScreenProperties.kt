package com.elvelin.felis.core.info

/** The screen in pixels, with its size class and density. */
data class ScreenProperties(val width: Int, val height: Int, val size: Int, val dpi: Int)
