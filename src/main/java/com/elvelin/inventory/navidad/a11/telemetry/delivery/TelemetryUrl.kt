package com.elvelin.inventory.navidad.a11.telemetry.delivery

object TelemetryUrl {
    /** Joins [baseUrl] and [path] with one '/', and adds "cd=1" or "cd=0" when child-directed is known. */
    fun build(baseUrl: String, path: String, isChildDirected: Boolean?): String {
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        return if (isChildDirected == null) url else url + "?cd=" + (if (isChildDirected) "1" else "0")
    }
}
