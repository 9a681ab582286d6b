/*
 * Runs MjpegPlayer against a source whose every connection attempt throws, recording each URL
 * attempted and each state reported. The surface is shown before the source is set and playback
 * starts. One test releases the player early and expects no further attempts. The other idles the
 * main looper until an error arrives and counts the attempts.
 */
package com.renvofen.jlcam.ui.camera.copy

import android.os.Looper
import host.PhoneHolder
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import m.mifan.mjpegplayer.mjpeg.InStreamDelegate
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

// The source is never reachable: each connection attempt fails.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MjpegPlayerTest {
    /**
     * Synchronized, because getStream runs on a thread other than the test thread that reads the
     * list.
     */
    private val attempts = Collections.synchronizedList(mutableListOf<String>())
    /**
     * States arrive through the main looper, which only the test thread idles.
     */
    private val states = mutableListOf<Int>()
    private val player = MjpegPlayer(object : InStreamDelegate {
        override fun getStream(url: String): InputStream {
            attempts += url
            throw IOException("unreachable")
        }
    }).apply {
        event = object : MjpegPlayer.Event {
            override fun onStateChange(state: Int) {
                states += state
            }
        }
    }

    private fun startOnASurfaceMadeBeforeTheSource() {
        val holder = PhoneHolder()
        player.setDisplay(holder)
        holder.show(64, 48)
        player.dataSource = "http://camera/stream"
        player.start()
    }

    @Test
    fun releaseEndsTheRetries() {
        startOnASurfaceMadeBeforeTheSource()
        Thread.sleep(500)
        player.release()
        Thread.sleep(3000)
        // Over 3 s after release, no attempt beyond the first is made.
        assertEquals(listOf("http://camera/stream"), attempts)
    }

    @Test
    fun anErrorIsReportedOnceEveryAttemptFailed() {
        startOnASurfaceMadeBeforeTheSource()
        // Polls for up to 400 × 100 ms = 40 s.
        repeat(400) {
            if (MjpegPlayer.STATE_PLAY_ERROR !in states) Thread.sleep(100).also { shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals(listOf(MjpegPlayer.STATE_PLAY_READY, MjpegPlayer.STATE_PLAY_ERROR), states)
        // The error comes only after all 17 attempts have failed.
        assertEquals(17, attempts.size)
        player.release()
    }
}
