/*
 * Loads the caption translation table once, at construction, keeping the strings for the device
 * language from each Dic entry in array order. It then serves them by index with a fallback
 * supplied by the caller.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.camera.lenientJson
import org.json.JSONObject
import java.util.Locale

class PreferenceTranslate(private val jsonText: String) {

    private val translateList = ArrayList<String>()

    init {
        start()
    }

    private fun getKeyByLCode(lCode: String) = when (lCode) {
        "zhCN" -> "Chinese"
        "zhTW" -> "Taiwan"
        "ja" -> "Japanese"
        "de" -> "German"
        "fr" -> "French"
        "es" -> "Spanish"
        "it" -> "Italian"
        "nl" -> "Dutch"
        "pl" -> "Polish"
        "cs" -> "Czech"
        "da" -> "Danish"
        "sv" -> "Swedish"
        "fi" -> "Finnish"
        "pt" -> "Portuguese"
        else -> "English"
    }

    private fun formatJson(text: String): String = lenientJson(text)

    private fun start() {
        var lCode = Locale.getDefault().language.toLowerCase().trim()
        // Only Chinese adds the country, so zh with CN becomes zhCN and with TW becomes zhTW;
        // unlisted codes map to English.
        if (lCode == "zh") lCode += Locale.getDefault().country
        // A parse failure is caught and the list stays empty, so every lookup returns its default.
        try {
            val key = getKeyByLCode(lCode)
            val dicArray = JSONObject(formatJson(jsonText)).optJSONArray("Dic")
            dicArray?.run {
                for (index in 0 until length()) {
                    val item = this.optJSONObject(index)
                    item?.run {
                        // An entry without the language key adds an empty string, which is then
                        // returned instead of the default.
                        val text = optString(key) ?: ""
                        translateList.add(text)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getTranslateById(id: Int, default: String): String {
        if (translateList.isEmpty()) return default
        return translateList.getOrNull(id) ?: default
    }
}
