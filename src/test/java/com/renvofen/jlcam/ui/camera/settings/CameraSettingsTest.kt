/*
 * Drives the camera settings screen through a Phone against a CameraStub. Each change is checked
 * by reading the camera's current values over HTTP until they match. open() reaches the preview,
 * and settings() then waits for the firmware row, which shows the list has loaded. The tests cover
 * captions, switches, a refused switch, list choices, time lapse, the recording period, the
 * password, Wi-Fi, date and time, format and reset. switchChecked() reads the switch in a given
 * row of the list.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.widget.LinearLayout
import android.widget.Switch
import camera.stub.CameraStub
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import host.Phone
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CameraSettingsTest {
    private lateinit var camera: CameraStub
    private lateinit var phone: Phone

    @Before fun setUp() { camera = CameraStub.start("127.0.0.1") }
    @After fun tearDown() = camera.stop()

    private fun open() {
        phone = Phone().launch().tap("connectButton").tap("Agree").until { it.activity is CameraPreviewActivity }
        settings()
    }

    /**
     * The firmware caption appears only once the list is filled.
     */
    private fun settings() = phone.tap("settingsButton").until { it.view("V1.0.0") != null }

    private fun get(path: String) = URL("http://127.0.0.1/$path").readText()

    /**
     * optString gives an empty string for a key the camera does not report, so sent() keeps
     * waiting.
     */
    private fun value(key: String) = JSONObject(get("Setup?GetCurrentValue")).optString(key)

    /** Waits until the camera holds every key=value. */
    private fun sent(vararg values: Pair<String, String>) = phone.until { values.all { (k, v) -> value(k) == v } }

    /**
     * Row 1 is the Beep sound row.
     */
    private fun switchChecked(row: Int) = phone.activity.findViewById<LinearLayout>(R.id.preferenceListView)
        .getChildAt(row).findViewById<Switch>(R.id.switchView).isChecked

    @Test
    fun listShowsTranslatedCaptionsCurrentValuesAndFirmware() {
        open()
        listOf("Video resolution", "1080P", "Beep sound", "Password protection", "Time lapse", "Wi-Fi", "V1.0.0")
            .forEach { assertTrue(it, phone.view(it) != null) }
    }

    @Test
    fun switchIsSentAndARefusedOneReturns() {
        open()
        phone.tap("Beep sound")
        // The first tap moves BeepSound from "0" to "1", and "1" shows as unchecked.
        sent("BeepSound" to "1")
        get("Setup?Shutter=1")
        // the answer to the first change must reach the screen before the next tap
        phone.waitMs(500).tap("Beep sound").until { it.toasts.any { t -> t.contains("Camera is recording") } }
        assertEquals("1", value("BeepSound"))
        // The refused change leaves the camera at "1" and the switch back unchecked.
        assertTrue(!switchChecked(1))
    }

    @Test
    fun listChoiceIsSentAndShownWhenReopened() {
        open()
        phone.tap("Video resolution").tap("720P")
        sent("VideoResolution" to "1")
        phone.back().until { it.activity is CameraPreviewActivity }
        settings()
        // The reopened list shows the stored choice.
        assertTrue(phone.view("720P") != null)
    }

    @Test
    fun timeLapseModeAndInterval() {
        open()
        phone.tap("Time lapse").tap("mode1View").tap("intervalView").tap("number3View").tap("number0View").tap("Done")
        // The digits 3 then 0 give an interval of 30 s.
        assertEquals("00:00:30", phone.text("intervalView"))
        phone.tap("Done")
        sent("TimeLapseMode" to "1", "TimeLapseHHMMSS" to "000030")
    }

    @Test
    fun recordingPeriod() {
        open()
        phone.tap("Target recording time").tap("periodSwitch").tap("startTimeView")
            .tap("number3View").tap("number0View").tap("number0View").tap("number7View").tap("Done").tap("Done")
        // The camera receives these three values after the period switch is set and the start time
        // is entered.
        sent("TargetRecordingTime" to "0", "TargetRecordingStart" to "073000", "TargetRecordingEnd" to "180000")
    }

    @Test
    fun passwordOnWithNewValue() {
        open()
        phone.tap("Password protection").tap("valueSwitch").type("valueEditText", "4321").tap("OK")
        // Turning the switch on sends mode "0" along with the new password.
        sent("PasswordProtectionMode" to "0", "Password" to "4321")
    }

    @Test
    fun wifiNameTooShortShowsTipThenChangeIsSent() {
        open()
        phone.tap("Wi-Fi").type("wifiNameValueView", "ab").tap("okButton")
        // "ab" has fewer than 4 characters, so only a tip is shown.
        assertTrue(phone.toasts.contains("The Wi-Fi name needs at least 4 characters"))
        phone.tap("Wi-Fi").type("wifiNameValueView", "My Cam").type("passwordValueView", "secret99").tap("okButton")
        // The space in "My Cam" is sent as an underscore.
        sent("SSID" to "My_Cam", "WifiPassword" to "secret99")
    }

    @Test
    fun dateAndTimeFromThePhone() {
        open()
        val day = SimpleDateFormat("yyMMdd", Locale.US).format(Date())
        // The value must begin with the phone's date in yyMMdd form.
        phone.tap("Date and time").tap("Set date and time").tap("Done")
            .until { value("TimeDateYYMMDDhhmm").startsWith(day) }
    }

    @Test
    fun formatAndResetAfterConfirmation() {
        open()
        phone.tap("Format card").tap("Cancel").tap("Beep sound")
        // Waiting for this change shows that the app has handled the taps before the file count is
        // read. Cancel must have left all 4 files.
        sent("BeepSound" to "1")
        assertTrue(get("Storage?GetDirFileInfo").contains("\"Total\":4"))
        phone.tap("Format card").tap("OK").until { get("Storage?GetDirFileInfo").contains("\"Total\":0") }
        phone.tap("Reset settings").tap("OK")
        sent("BeepSound" to "0")
        // Reset brings BeepSound back to "0", which shows as checked.
        phone.until { switchChecked(1) }
    }
}
