package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject

/**
 * The camera's current values: a flat JSON object of cmd to value.
 */
class PreferenceCurrentValues(json: String) {

    private val values = try {
        JSONObject(json)
    } catch (e: Exception) {
        JSONObject()
    }

    /** "" when the key is absent. */
    fun getCurrentValue(key: String): String = values.optString(key)
}
