package com.galnero.unity

import org.json.JSONObject

/**
 * A value together with the caller's metadata, which travels back in the result.
 */
class WithMeta<T>(val value: T, val meta: JSONObject?)
