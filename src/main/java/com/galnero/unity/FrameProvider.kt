/*
 * Declares the source of game frames for encoding: two reads that return at once, giving the next
 * or the last processed frame, and one that blocks the calling thread until a new frame arrives.
 */
package com.galnero.unity

interface FrameProvider {
    /**
     * Returns the next frame from the provider. Won't wait for the next frame to come in.
     * @return UnityFrame
     */
    fun nextFrame(): UnityFrame

    /**
     * Returns the last frame processed, without waiting for the next frame to come in.
     * @return UnityFrame
     */
    fun lastFrame(): UnityFrame

    /**
     * Returns the next frame from the provider. Calling thread will wait for the frame to be available.
     * @return UnityFrame
     */
    fun waitForNextFrame(): UnityFrame
}
