package com.elvelin.sirius.api

/** Where banners may go on the screen. */
sealed class SafeAreaMode {
    /** The app gives the insets (px) and, once laid out, the window size (px). */
    data class Manual(val insets: SafeAreaInsets, val windowSize: WindowSize?) : SafeAreaMode()
}

data class SafeAreaInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class WindowSize(val width: Int, val height: Int)
