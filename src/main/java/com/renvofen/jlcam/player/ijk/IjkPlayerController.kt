package com.renvofen.jlcam.player.ijk

import android.os.Handler
import android.os.Looper
import com.renvofen.jlcam.ex.Time
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * While the controls show, reports the position, the duration and the progress (0..100, the
 * SeekBar's max) every half second. A seek happens when the thumb is let go.
 */
class IjkPlayerController(private val player: IjkMediaPlayer, private val event: Event) {

    interface Event {
        fun onUpdateTimeText(position: String, duration: String, progress: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var seeking = false
    private var seekProgress = -1

    private val tick = object : Runnable {
        override fun run() {
            if (!seeking) update()
            handler.postDelayed(this, 500)
        }
    }

    private fun update() {
        val duration = player.duration
        val position = player.currentPosition
        report(position, duration, if (duration > 0) (position * 100 / duration).toInt() else 0)
    }

    private fun report(position: Long, duration: Long, progress: Int) =
        event.onUpdateTimeText(Time.formatTime((position / 1000).toInt()), Time.formatTime((duration / 1000).toInt()), progress)

    fun play() = player.start()

    fun pause() = player.pause()

    fun onSeekStart() {
        seeking = true
        seekProgress = -1
    }

    // Shows the time under the thumb; the player seeks in onSeekStop
    fun onSeek(progress: Int) {
        seekProgress = progress
        report(player.duration * progress / 100, player.duration, progress)
    }

    fun onSeekStop() {
        seeking = false
        if (seekProgress >= 0) player.seekTo(player.duration * seekProgress / 100)
        update()
    }

    // At the end the next play starts from the beginning
    fun onCompletion() {
        player.seekTo(0)
        update()
    }

    fun onShow() {
        handler.removeCallbacks(tick)
        tick.run()
    }

    fun onHide() = handler.removeCallbacks(tick)

    fun release() = handler.removeCallbacksAndMessages(null)
}
