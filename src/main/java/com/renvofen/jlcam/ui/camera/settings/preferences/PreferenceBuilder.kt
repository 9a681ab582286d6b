/*
 * Turns a camera settings menu described in JSON into a list of Preference objects. build walks
 * the Menu array and hands each object to newPreference, which picks a Preference subtype by the
 * item's get cmd. It reads current values through PreferenceCurrentValues and captions through
 * PreferenceTranslate, then sets key and title in wrapper. The time-and-date screen calls
 * newPreference again for its child items.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.camera.lenientJson
import org.json.JSONObject

/**
 * 解析json字符串用的
 */
class PreferenceBuilder(
    private val json: String,
    private val currentValueDelegate: PreferenceCurrentValues,
    private val translateDelegate: PreferenceTranslate
) {

    /**
     * 去除非法字符
     */
    private fun formatJson(jsonText: String) :String = lenientJson(jsonText)

    /**
     * 构造
     */
    fun build(): List<Preference> {
        val list = ArrayList<Preference>()
        // A malformed string makes the JSONObject constructor throw; a missing Menu Description or
        // Menu key gives an empty list, and non-object entries in the array are skipped.
        val jsonObj = JSONObject(json)
        val menuDescriptionObj = jsonObj.optJSONObject("Menu Description")
        if (menuDescriptionObj != null) {
            val menuArray = menuDescriptionObj.optJSONArray("Menu")
            if (menuArray != null) {
                val length = menuArray.length()
                for (i in 0 until length) {
                    val jsonObjItem = menuArray.optJSONObject(i)
                    if (jsonObjItem != null) {
                        list.add(newPreference(jsonObjItem))
                    }
                }
            }
        }
        return list
    }

    /**
     * Builds one Wi-Fi row from two item objects; its key is the SSID command and its title is the
     * fixed WIFI rather than a translated caption, and a missing min length reads as 0.
     */
    private fun newWifiPreference(ssdiObj: JSONObject, passwordObj: JSONObject): Preference {
        val ssidCmd = ssdiObj.optString("get cmd") ?: ""
        val passwordCmd = passwordObj.optString("get cmd") ?: ""
        val ssidMinLen = ssdiObj.optInt("min length")
        val passwordMinLen = passwordObj.optInt("min length")
        val ssidValue = getCurrentValue(ssidCmd)
        val passwordValue = getCurrentValue(passwordCmd)
        return wrapper(
            WifiPreference(
                ssid = ssidValue,
                password = passwordValue,
                ssidMinLength = ssidMinLen,
                passMinLength = passwordMinLen
            ),
            "WIFI",
            ssidCmd
        )
    }

    /**
     * Any command not matched below becomes a ListPreference; the item's own caption is applied as
     * the title last, in wrapper.
     */
    private fun newPreference(obj: JSONObject): Preference {
        val title = getText(obj)
        val cmd = obj.optString("get cmd") ?: ""
        val itemsArray = obj.optJSONArray("item")
        // Each entry's value is its position as a string, so three items give values 0, 1 and 2;
        // with no item array the entries are empty.
        val entries =
            itemsArray?.let {
                Array(it.length()) { index ->
                    val item = itemsArray.optJSONObject(index)
                    Entry(getText(item), "$index")
                }
            } ?: Array(0) { Entry("", "") }
        val preference = when (cmd) {
            "BeepSound", "AudioRecording", "EndlessCapture", "SideMotionSensors" -> {
                // The first item is the on text and the last the off text; first() throws on an
                // empty array, so these commands expect at least one item.
                val on = entries.first().name
                val off = entries.last().name
                val checked = getBooleanCurrentValue(cmd)
                SwitchPreference(
                    onText = on,
                    offText = off,
                    isChecked = checked
                )
            }
            "PasswordProtectionMode", "SerialNoEn" -> {
                // The switch state is read with the item's own command, but the editable text is
                // read with a separate one: SerialNoSet for SerialNoEn, Password otherwise.
                val realCmd = if (cmd == "SerialNoEn") "SerialNoSet" else "Password"
                val data = itemsArray?.optJSONObject(0)
                val hint: String = getHint(data)
                val on = entries.first().name
                val off = entries.last().name
                val switchChecked = getBooleanCurrentValue(cmd)
                val value = getCurrentValue(realCmd)
                EditValuePreference(
                    hint = hint,
                    on = on,
                    off = off,
                    switchChecked = switchChecked,
                    value = value
                )
            }
            "TargetRecordingTime" -> {
                val first = itemsArray.optJSONObject(0)
                var minTimeCmd = ""
                var maxTimeCmd = ""
                var minTimeTitle = ""
                var maxTimeTitle = ""
                if (first != null) {
                    val minTimeObj = first.optJSONObject("data description 2")
                    minTimeCmd = minTimeObj.optString("get cmd") ?: ""
                    minTimeTitle = getText(minTimeObj)
                    val maxTimeObj = first.optJSONObject("data description 3")
                    maxTimeCmd = maxTimeObj.optString("get cmd") ?: ""
                    maxTimeTitle = getText(maxTimeObj)
                }
                val on = entries.first().name
                val off = entries.last().name
                val checked = getBooleanCurrentValue(cmd)
                val minTimeValue = formatTime(getCurrentValue(minTimeCmd))
                val maxTimeValue = formatTime(getCurrentValue(maxTimeCmd))
                PeriodPreference(
                    on = on,
                    off = off,
                    checked = checked,
                    minTimeTitle = minTimeTitle,
                    maxTimeTitle = maxTimeTitle,
                    minTimeValue = minTimeValue,
                    maxTimeValue = maxTimeValue
                )
            }
            "Format" -> {
                // Keeps the top hint text after its first colon and drops literal backslash-n
                // sequences; with no colon the whole hint stays, so Warning:Erase all becomes
                // Erase all.
                val title = getHint(obj).substringAfter(":").replace("\\n", "")
                val content = findHint(obj)
                FormatPreference(title = title, content = content)
            }
            "FW Version" -> {
                val p = Preference()
                p.summary = getCurrentValue(cmd)
                p
            }
            "nocmd_wifi_settings" -> {
                // Needs both an SSID item and a password item; with fewer than two the row is a
                // bare Preference.
                if (itemsArray == null || itemsArray.length() < 2) {
                    Preference()
                } else {
                    val ssid = itemsArray.optJSONObject(0)
                    val password = itemsArray.optJSONObject(1)
                    newWifiPreference(ssid, password)
                }
            }
            "nocmd_time_and_date" -> {
                // Every item is built first, then the first one is dropped by copyOfRange, so four
                // items give a screen of three children.
                val items = itemsArray?.run {
                    Array(length()) {
                        newPreference(optJSONObject(it))
                    }.copyOfRange(1, length())
                } ?: Array(0) { Preference() }
                ScreenPreference(items)
            }
            "Reset" -> {
                val title = getHint(obj).substringAfter(":").replace("\\n", "")
                val content = findHint(obj)
                ResetPreference(title = title, content = content)
            }
            "TimeLapseMode" -> {
                // A non-numeric or empty mode value falls back to position 0.
                val mode = getCurrentValue(cmd).toIntOrNull() ?: 0
                val time = getCurrentValue("TimeLapseHHMMSS")
                val modeObj = itemsArray.optJSONObject(0)
                // Item 0 holds the normal-mode limits and item 1 the time-lapse limits; a missing
                // object or key yields an empty string.
                val minShot =
                    modeObj?.run { formatTime(optString("minHHMMSS")) } ?: ""
                val maxShot =
                    modeObj?.run { formatTime(optString("maxHHMMSS")) } ?: ""
                val timeObj = itemsArray.optJSONObject(1)
                val minTime = timeObj?.run { formatTime(optString("minHHMMSS")) } ?: ""
                val maxTime = timeObj?.run { formatTime(optString("maxHHMMSS")) } ?: ""
                val off = entries.getOrNull(0)?.name ?: ""
                val timelapse = entries.getOrNull(1)?.name ?: ""
                val capture = entries.getOrNull(2)?.name ?: ""
                TimeLapsePreference(
                    normalTitle = off,
                    tlTitle = timelapse,
                    captureTitle = capture,
                    position = mode,
                    time = formatTime(time),
                    normalMin = minShot,
                    tlMin = minTime,
                    normalMax = maxShot,
                    tlMax = maxTime
                )
            }
            "TimeDateYYMMDDhhmm" -> {
                Preference()
            }
            else -> {
                val value = getCurrentValue(cmd)
                ListPreference(
                    entries = entries,
                    value = value
                )
            }
        }
        return wrapper(preference, title, cmd)
    }

    /**
     * Inserts a colon after every second character except at the end: for 12345 max is 4, colons
     * follow indices 1 and 3, giving 12:34:5, while 123456 gives 12:34:56.
     */
    private fun formatTime(time: String?): String {
        if (time == null) return ""
        val sb = StringBuilder()
        val max = time.length - 1
        time.forEachIndexed { index, c ->
            sb.append(c)
            if (index < max && (index + 1) % 2 == 0) {
                sb.append(":")
            }
        }
        return sb.toString()
    }

    private fun getHint(obj: JSONObject?) = obj?.optJSONObject("Top hint")?.run { getText(this) } ?: ""

    /**
     * Prefers a Top hint key on the object itself, then Data description 1 in the first item; if
     * neither yields an object the result is empty.
     */
    private fun findHint(obj: JSONObject?): String {
        if (obj == null) return ""
        println("===findHint:$obj")
        val hintObj = when {
            obj.has("Top hint") -> obj.optJSONObject("Top hint")
            obj.has("item") -> obj.optJSONArray("item")
                ?.run { optJSONObject(0)?.optJSONObject("Data description 1") }
            else -> null
        }
        return if(hintObj != null) getText(hintObj) else ""
    }

    private fun wrapper(
        preference: Preference,
        title: String,
        cmd: String
    ): Preference {
        preference.key = cmd
        preference.title = title
        return preference
    }

    private fun getCurrentValue(key: String) = currentValueDelegate.getCurrentValue(key)

    /**
     * True only when the current value is exactly the string 0; any other value, including empty,
     * is false.
     */
    private fun getBooleanCurrentValue(key: String) = (currentValueDelegate.getCurrentValue(key) == "0")

    /**
     * 根据json对象获取它的文本
     */
    private fun getText(obj: JSONObject): String {
        // A missing Caption Trans Idx reads as 0, so such captions take the translation at index 0
        // whenever the table has one.
        val caption: String = obj.optString("Caption") ?: ""
        val captionTransIdx: Int = obj.optInt("Caption Trans Idx")
        val text = getTranslateText(caption, captionTransIdx)
        // 前面需要添加序列号
        return if (obj.has("Number")) {
            "${obj.optString("Number") ?: ""}${text}"
        } else text
    }

    private fun getTranslateText(text: String, id: Int): String {
        return translateDelegate.getTranslateById(id, text)
    }
}
