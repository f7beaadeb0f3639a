package com.elvelin.sirius.api

/** Receives the SDK's log lines; [severity] is an android.util.Log priority. */
fun interface Logger {
    fun log(severity: Int, message: String)
}
