package com.galnero.unity

/**
 * Wraps all the information about a game clip.
 */
class GameClip(
    val localPath: String,
    val fullPath: String,
    val clipName: String,
    val uri: String
)
