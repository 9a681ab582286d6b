/*
 * Tests the settings parts without a camera. PreferenceBuilder is fed menu, values and translation
 * resources, and its preference types, keys, titles and summaries are checked.
 * TimePreferencesDialog is checked for digit entry and clamping. MenuBuilder is given a small
 * Gson-parsed menu, a dictionary and current values, and the tests check names, UI types,
 * positions and values.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.app.Activity
import android.view.View
import com.google.gson.Gson
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.camera.settings.MenuBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceCurrentValues
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate
import com.renvofen.jlcam.ui.camera.settings.preferences.ScreenPreference
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog
import java.util.Properties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPartsTest {

    /**
     * Reads a test resource under /camera/.
     */
    private fun data(name: String) = javaClass.getResource("/camera/$name")!!.readText()

    @Test
    fun preferenceBuilderOnTheStandInMenu() {
        // The properties become the JSON object of current values.
        val values = Properties().apply { load(data("values.properties").reader()) }
        val list = PreferenceBuilder(
            data("menu.json"),
            PreferenceCurrentValues(JSONObject(values.toMap()).toString()),
            PreferenceTranslate(data("translation.json"))
        ).build()
        // Each line gives class, key, title and summary. Preferences without a summary end in a
        // space.
        assertEquals(
            listOf(
                "ListPreference VideoResolution Video resolution 1080P",
                "SwitchPreference BeepSound Beep sound ",
                "SwitchPreference AudioRecording Audio recording ",
                "EditValuePreference PasswordProtectionMode Password protection Off",
                "EditValuePreference SerialNoEn Serial number Off",
                "PeriodPreference TargetRecordingTime Target recording time Off",
                "TimeLapsePreference TimeLapseMode Time lapse Off",
                "WifiPreference nocmd_wifi_settings Wi-Fi ",
                "ScreenPreference nocmd_time_and_date Date and time ",
                "FormatPreference Format Format card ",
                "ResetPreference Reset Reset settings ",
                "Preference FW Version FW version V1.0.0"
            ),
            list.map { "${it.javaClass.simpleName} ${it.key} ${it.title} ${it.summary}" }
        )
        // Item 8 is the date and time screen, which holds a DateFormat entry.
        assertEquals(listOf("DateFormat YY/MM/DD"), (list[8] as ScreenPreference).items.map { "${it.key} ${it.summary}" })
    }

    @Test
    fun timeDialogDigitEntryAndClamping() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        // The clamping comment below shows that the third argument of setHour is its maximum.
        val dialog = TimePreferencesDialog(activity, false).setHour(30, 0, 40).setMinute(0, 0, 59).setSec(0, 0, 59)
        dialog.show()
        // The initial hour is clamped by the given maximum, 40, not the default 23.
        assertEquals("30:00:00", dialog.getResult())
        // Seconds 7 then 5 (75, clamped to 59), minutes 3, backspace, 4 0, hours 9.
        listOf("7", "5", "3", "backspace", "4", "0", "9").forEach {
            // Digits map to ids such as number7View, and the ids are looked up by name at run
            // time.
            val name = if (it == "backspace") "backspaceView" else "number${it}View"
            dialog.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName)).performClick()
        }
        // The entered digits end as 09 hours, 40 minutes and 59 seconds.
        assertEquals("09:40:59", dialog.getResult())
    }

    @Test
    fun menuBuilderFillsMenusItemsAndSubItems() {
        // There are two top-level menus. The second holds a nested item of type 0 with its own
        // items.
        val menus = Gson().fromJson(
            """[{"Caption":"Res","Caption Trans Idx":1,"get cmd":"VideoResolution","item":[{"Caption":"A"},{"Caption":"B"}]},
            {"Caption":"More","Caption Trans Idx":2,"get cmd":"nocmd","item":[{"Caption":"Fmt","Caption Trans Idx":3,
            "get cmd":"DateFormat","type":0,"item":[{"Caption":"YMD"},{"Caption":"DMY"}]}]}]""",
            Array<Menu>::class.java
        ).toList()
        // The dictionary maps index 0 to A, 1 to Resolution, 2 to More and 3 to Date format.
        val translate = """{"Dic":[{"English":"A"},{"English":"Resolution"},{"English":"More"},{"English":"Date format"}]}"""
        // Value "1" selects the second item of each list.
        val (res, more) = MenuBuilder(translate, """{"VideoResolution":"1","DateFormat":"1"}""", menus).getMenuList()
        // Captions without "Caption Trans Idx" take dictionary entry 0, so item "B" reads "A".
        assertEquals(
            listOf("Resolution", "100", "1", "A", "1"),
            listOf(res.name, "${res.uiType}", res.currentPosition, res.currentValue, res.summary)
        )
        val item = more.item[0]
        // The nested item's value is its raw caption, DMY, with no dictionary lookup.
        assertEquals(
            listOf("More", "110", "Date format", "100", "1", "DMY"),
            listOf(more.name, "${more.uiType}", item.name, "${item.uiType}", item.valueId, item.value)
        )
    }
}
