package com.galnero.kooplyverse

import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * Finds the other GalneroVerse games on the device and the user signed in to each of them.
 */
interface GalneroVerseClient {
    /** The user registered in the game [packageName], read from that game's id-token provider. */
    fun queryUser(packageName: String, publicIdentity: String, keyAlias: String): Task<JSONObject>

    /** {"games": [package names]} of the other installed GalneroVerse games. */
    fun queryGames(): Task<JSONObject>
}
