package com.renvofen.jlcam.camera

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Counts whole seconds from startCount, reporting 0, 1, 2 ... on the main thread until stopCount.
 */
class CountTimerWrapper {
    var countCallback: CountCallback? = null
    private val handler = Handler(Looper.getMainLooper())
    private var startTime = 0L
    private var count = 0

    private val tick = object : Runnable {
        override fun run() {
            countCallback?.onCount(count)
            count++
            // scheduled from the start time, so late ticks do not add up
            handler.postAtTime(this, startTime + count * 1000L)
        }
    }

    fun startCount() {
        stopCount()
        startTime = SystemClock.uptimeMillis()
        count = 0
        handler.post(tick)
    }

    fun stopCount() {
        handler.removeCallbacks(tick)
    }
}
