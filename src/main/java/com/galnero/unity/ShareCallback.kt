package com.galnero.unity

/**
 * Told which app the user picked in the share chooser. Unity implements it through an
 * AndroidJavaProxy, so it stays an interface.
 */
interface ShareCallback {
    /**
     * @param target the flattened component name of the chosen app, or null if none was given
     */
    fun onShareTargetChosen(target: String?)
}
