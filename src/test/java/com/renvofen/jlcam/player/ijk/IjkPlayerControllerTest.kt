/*
 * Drives IjkPlayerController with a real IjkMediaPlayer playing a generated AVI that the
 * assertions show as 4 s long. Setup starts playback once the player is prepared and sends
 * completion to the controller. Time passes only when idle() runs the paused main looper. The
 * shown field keeps the last text the controller reported.
 */
package com.renvofen.jlcam.player.ijk

import android.os.Looper
import com.renvofen.jlcam.ui.home.album.writeAvi
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class IjkPlayerControllerTest {
    private val player = IjkMediaPlayer()
    private var shown = ""
    private var completed = false
    private val controller = IjkPlayerController(player, object : IjkPlayerController.Event {
        override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
            shown = "$position/$duration $progress"
        }
    })

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        player.dataSource = writeAvi(File.createTempFile("clip", ".avi"), 40).path
        player.setOnPreparedListener { it.start() }
        // Completion is both recorded and sent on, so the rewind can be checked along with the
        // callback.
        player.setOnCompletionListener { completed = true; controller.onCompletion() }
        player.prepareAsync()
        // Runs the callbacks already queued on the paused main looper.
        idle(0)
    }

    @Test
    fun seeksWhenThumbIsLetGo() {
        controller.onSeekStart()
        controller.onSeek(50)
        // While the thumb is held, the player does not move.
        assertEquals(0L, player.currentPosition)
        controller.onSeekStop()
        // Progress 50 of 100 over a 4000 ms clip gives 2000 ms.
        assertEquals(2000L, player.currentPosition)
        assertEquals("00:02/00:04 50", shown)
    }

    @Test
    fun completionRewindsToStart() {
        controller.onShow()
        // 4000 ms of looper time covers the whole 4 s clip.
        idle(4000)
        assertEquals(true, completed)
        // After completion, the text is back at 00:00 with progress 0.
        assertEquals("00:00/00:04 0", shown)
        assertEquals(false, player.isPlaying)
    }
}
