/*
 * Drives the local album on screen through Phone, off the camera's Wi-Fi. setUp writes three files
 * into the app's media folder and then opens the album: a 10-byte photo, an 88-byte AVI header and
 * an 11-byte text file named as an AVI. Rows are tapped by their type and size, so each file's
 * byte count is how a test finds it.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.camera.album.PreviewActivity
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An AVI header only: 10 frames a second, so [frames] / 10 seconds long. */
fun writeAvi(file: File, frames: Int = 30): File = file.apply {
    // Each size counts what follows it: RIFF 80 = 88 − 8 and LIST 68 = 80 − 12; only the first 52
    // bytes are written and the rest stay zero.
    writeBytes(ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(80)
        .put("AVI LIST".toByteArray()).putInt(68).put("hdrlavih".toByteArray()).putInt(56)
        .putInt(100_000).putInt(0).putInt(0).putInt(0).putInt(frames).array())
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LocalMediaTest {
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        val dir = MediaStorage.getDir(RuntimeEnvironment.getApplication())
        File(dir, "IMG0001.JPG").writeBytes(ByteArray(10))
        writeAvi(File(dir, "MOV0002.AVI"))
        File(dir, "BAD.AVI").writeText("not a video")
        phone = Phone(onCameraWifi = false).launch().tap("localAlbumButton").until { it.activity is LocalAlbumActivity }
    }

    @Test
    fun browseAndPreviewPhoto() {
        assertTrue(phone.screen(), phone.screen().contains("AVI") && phone.screen().contains("JPG"))
        phone.tap("JPG 10 B").until { it.activity is PreviewActivity }
        // Only one of the three files is a photo, and the preview shows 1/1.
        assertTrue(phone.screen(), phone.screen().contains("1/1"))
    }

    @Test
    fun playVideo() {
        phone.tap("AVI 88 B").until { it.activity is AviPlayerActivity }.tap("playControllerAreaView")
        // 30 frames at 100 000 µs each make 3 s, shown as 00:03.
        assertEquals("00:03", phone.text("durationTextView"))
        phone.tap("pauseButton").waitMs(500)
        assertEquals(View.VISIBLE, phone.view("playButton")!!.visibility)
        // Waits past the 3 s clip, then waits for playButton to show again.
        phone.tap("playButton").waitMs(3500).until { it.view("playButton")!!.visibility == View.VISIBLE }
        phone.tap("fullScreenView")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, phone.activity.requestedOrientation)
        assertTrue(phone.view("fullScreenView")!!.isSelected)
        phone.back()
        phone.tap("openButton")
        // Phone keeps intents meant for other apps instead of opening them, so the last one is
        // what openButton sent.
        val sent = phone.sentIntents.last()
        assertTrue(sent.action == Intent.ACTION_VIEW && sent.data!!.scheme == "content")
        phone.tap("closeButton").until { it.activity is LocalAlbumActivity }
        phone.tap("AVI 11 B").until { it.toasts.contains("This file cannot be played") }
    }
}
