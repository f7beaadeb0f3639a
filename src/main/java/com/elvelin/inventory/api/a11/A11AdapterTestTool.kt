package com.elvelin.inventory.api.a11

import android.app.Activity
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * A network adapter's controls in the SDK's development UI: its [options], whose current values the
 * tool keeps up to date in [optionValues], and actions that run in an activity.
 */
abstract class A11AdapterTestTool(val options: List<Option>) {
    abstract val adapterId: String
    abstract val title: String
    abstract val description: String

    open val activityLaunchers: List<ActivityLauncher> = emptyList()

    private val values = ConcurrentHashMap<String, Value>()

    /** The current value of each option the tool has set. */
    val optionValues: Map<String, Value> get() = values.toMap()

    /** Restores the tool's state; called once before the UI shows it. */
    open fun init(context: Context) = Unit

    /** The user switched the boolean option [key]. */
    open fun onBoolValueChanged(key: String, value: Value.Bool): Unit = throw UnsupportedKey(key)

    fun updateOptionValue(key: String, value: Value) {
        if (options.none { it.key == key }) throw UnsupportedKey(key)
        values[key] = value
    }

    sealed class Option(val key: String, val title: String, val description: String) {
        class BooleanOption(key: String, title: String, description: String) : Option(key, title, description)
    }

    sealed class Value {
        data class Bool(val v: Boolean) : Value()
    }

    /** An action shown as [name]; [action] runs in the UI's activity. */
    class ActivityLauncher(val name: String, val description: String = "", val action: (Activity) -> Unit)

    class UnsupportedKey(key: String) : Throwable("unsupported option: $key")
}
