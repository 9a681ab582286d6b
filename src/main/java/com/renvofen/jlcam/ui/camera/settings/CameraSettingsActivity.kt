/*
 * Loads the camera's menu, current values and translations, then builds one row per preference and
 * sends every committed change back through CameraApi. Each row reports its changes to the shared
 * listener, which launches send. send marks the preference busy and maps it to cmd/value pairs
 * with values. If the camera refuses, it restores the preference's saved value and shows the
 * reason. A successful reset reloads the whole menu.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ex.toast
import com.renvofen.jlcam.ui.camera.settings.preferences.EditValuePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceCurrentValues
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate
import com.renvofen.jlcam.ui.camera.settings.preferences.ResetPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.newView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The camera's settings menu; each change is sent to the camera, and a refused one is undone.
 */
class CameraSettingsActivity : AppCompatActivity() {

    private val scope = LiveCoroutineScope(this)
    /**
     * Holds an empty JSON object until load finishes, so a send made before then still has a
     * translator for its error messages.
     */
    private var translate = PreferenceTranslate("{}")
    private val listener = Preference.OnChangeListener { send(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_settings)
        setTitle(R.string.settings_title)
        load()
    }

    private suspend fun json(name: String) = CameraApi.instance.getSetupJson(name).await().string()

    /**
     * The menu and the current values are fetched one after the other. Any failure, including one
     * while building the rows, ends in a toast with the exception's message.
     */
    private fun load() = scope.launch {
        try {
            val menu = json("GetMenuJson")
            val values = PreferenceCurrentValues(json("GetCurrentValue"))
            // loaded with the camera's features on connecting
            translate = WifiCamera.translate ?: PreferenceTranslate(json("GetTranslation"))
            val list = findViewById<LinearLayout>(R.id.preferenceListView)
            // Cleared first so that a reload after a reset replaces the rows instead of appending
            // a second copy.
            list.removeAllViews()
            PreferenceBuilder(menu, values, translate).build().forEach {
                list.addView(it.newView(this@CameraSettingsActivity, listener))
            }
        } catch (e: Exception) {
            toast(getString(R.string.settings_load_failed, e.message))
        }
    }

    private fun send(p: Preference): Job = scope.launch {
        p.setting = true
        // why is null on success. Otherwise it holds the text to show: the translation of the
        // error id, falling back to errorMsg, or to error when errorMsg is empty.
        val why = try {
            CameraApi.instance.setting(values(p)).await().run {
                if (success) null else translate.getTranslateById(errorMsgTrnId, errorMsg.ifEmpty { error })
            }
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        // Cleared before restore so the row accepts clicks again. The restore overrides shown here
        // refresh the row without sending again.
        p.setting = false
        if (why != null) {
            p.restore()
            toast(getString(R.string.settings_refused, why))
        } else if (p is ResetPreference) {
            // A reset changes the camera's values, so the menu is fetched and rebuilt.
            load()
        }
    }

    /** What a preference sends: its cmd and value, plus the cmds of its parts. */
    private fun values(p: Preference): Map<String, String> = when (p) {
        is TimeLapsePreference -> mapOf(
            "TimeLapseMode" to "${p.position}",
            "TimeLapseHHMMSS" to p.time.replace(":", "")
        )
        // The builder keeps neither Wi-Fi cmd (the key is "nocmd_wifi_settings")
        is WifiPreference -> mapOf("SSID" to p.ssid, "WifiPassword" to p.password)
        is EditValuePreference ->
            mapOf(p.key to p.getSetValue(), (if (p.key == "SerialNoEn") "SerialNoSet" else "Password") to p.value)
        // The times go as HHMMSS
        is PeriodPreference -> mapOf(
            p.key to p.getSetValue(),
            "TargetRecordingStart" to p.minTimeValue.replace(":", "").padEnd(6, '0'),
            "TargetRecordingEnd" to p.maxTimeValue.replace(":", "").padEnd(6, '0')
        )
        else -> mapOf(p.key to p.getSetValue())
    }
}
