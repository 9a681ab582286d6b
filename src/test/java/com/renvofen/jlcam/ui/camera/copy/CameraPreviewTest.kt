/*
 * Drives the live preview screen through a Phone against a CameraStub. open() connects, agrees and
 * waits for the state text to read Live, and see() waits up to 8 s for a view's text. The tests
 * cover live view pausing and loss, the record timer, photo and video modes, night mode from both
 * sides, battery and SD card display, and power off. tearDown leaves the screen before it stops
 * the camera.
 */
package com.renvofen.jlcam.ui.camera.copy

import android.widget.ImageView
import camera.stub.CameraStub
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import host.Phone
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CameraPreviewTest {
    private lateinit var camera: CameraStub
    private lateinit var phone: Phone

    @Before fun setUp() { camera = CameraStub.start("127.0.0.1") }
    @After fun tearDown() {
        // closing the screen releases its player
        if (::phone.isInitialized) phone.back()
        camera.stop()
    }

    private fun open() {
        phone = Phone().launch().tap("connectButton").tap("Agree").until { it.activity is CameraPreviewActivity }
        see("stateText", "Live")
    }

    /**
     * Returns the Phone, so calls can be chained.
     */
    private fun see(name: String, text: String, ms: Long = 8000) = phone.until(ms) { it.text(name) == text }

    private fun cameraFiles() = URL("http://127.0.0.1/Storage?GetDirFileInfo").readText()

    /**
     * Gives the resource id that the battery drawable was built from.
     */
    private fun battery() = shadowOf((phone.view("batteryView") as ImageView).drawable).createdFromResId

    /** Stays on [text] for a while: the timer has stopped. */
    private fun stays(text: String) {
        assertEquals(text, phone.text("recTimeText"))
        // The timer must show the same text again after 1.5 s.
        assertEquals(text, phone.waitMs(1500).text("recTimeText"))
    }

    @Test
    fun liveViewStopsAndResumesWithTheScreenAndReportsALostStream() {
        open()
        phone.tap("Album").until { it.activity is CameraAlbumActivity }.back()
        // Leaving for the album stops live view at once, and coming back restarts it.
        assertEquals("Live view stopped", phone.text("stateText"))
        see("stateText", "Live")
        camera.stop()
        // Stopping the camera cuts the stream, which the screen reports as lost.
        see("stateText", "Live view lost")
    }

    @Test
    fun recordTimerAcrossStopCameraStopAndFailedStart() {
        open()
        phone.tap("Record")
        see("recTimeText", "00:02")
        phone.tap("Stop")
        see("shutterButton", "Record")
        // Checks the value the timer showed when it stopped.
        stays(phone.text("recTimeText"))
        // the camera ends a clip by itself after CLIP_MS
        phone.tap("Record")
        see("recTimeText", "00:01")
        // The wait allows 3 s beyond the stub's clip length.
        see("shutterButton", "Record", CameraStub.CLIP_MS + 3000)
        stays(phone.text("recTimeText"))
        camera.stop()
        val toasts = phone.toasts.size
        // With the camera gone, the start fails with a toast and the shutter stays on Record.
        phone.tap("Record").until { it.toasts.size > toasts }
        assertEquals("Record", phone.text("shutterButton"))
        stays(phone.text("recTimeText"))
    }

    @Test
    fun modesSwitchTheShutterAndAPrintedPhotoAddsAFile() {
        open()
        val before = cameraFiles()
        phone.tap("Photo")
        see("shutterButton", "Take photo")
        phone.tap("printCheck").tap("Take photo").until { "Photo taken" in it.toasts }
        // A printed photo changes the camera's file listing.
        assertNotEquals(before, cameraFiles())
        phone.tap("Video")
        see("shutterButton", "Record")
    }

    @Test
    fun nightModeFromTheAppAndFromTheCamera() {
        open()
        phone.tap("Night mode: off")
        see("nightModeButton", "Night mode: on")
        // A change made on the camera must reach the button.
        URL("http://127.0.0.1/Setup?NightMode=0").readText()
        see("nightModeButton", "Night mode: off")
    }

    @Test
    fun batteryFollowsTheCameraAndSdCardShowsSizeOrNoCard() {
        camera.battery = 10
        open()
        // Level 10 shows ic_battery_0, and the card reads 0.0GB of 2.0GB.
        phone.until { battery() == R.drawable.ic_battery_0 && it.text("sdText") == "0.0GB/2.0GB" }
        camera.battery = 60
        // Up to 12 s is allowed for the next battery poll to pick up level 60.
        phone.until(12000) { battery() == R.drawable.ic_battery_2 }
        camera.totalBlocks = 1000
        phone.tap("Photo")
        see("shutterButton", "Take photo")
        phone.tap("Take photo")
        // After totalBlocks changes, the next photo shows No SD card.
        see("sdText", "No SD card")
    }

    @Test
    fun powerOffClosesTheScreen() {
        open()
        phone.tap("Power off").until { it.activity !is CameraPreviewActivity }
    }
}
