package com.galnero.unity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the chooser's broadcast once the user picks an app, and hands the chosen component to
 * the callback of the last share.
 */
class ShareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val component = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        Log.i("GalneroVerse", "share target chosen: $component")
        GalneroUnityPlayerActivity.linkCallback?.onShareTargetChosen(component?.flattenToString())
    }
}
