/*
 * Polls the camera's battery about every eight seconds and passes the level to a callback. start
 * launches a coroutine in the given scope. After the callback runs, that coroutine posts a
 * runnable whose run() calls start again. stop cancels the current coroutine and removes the
 * pending runnable.
 */
package com.renvofen.jlcam.camera

import android.os.Handler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import unnamed.MLog

class CameraBatteryStatus(private val scope: CoroutineScope, private val callback: (status: Int) -> Unit) {

    /**
     * Handler() binds to the constructing thread's Looper, so this class must be created on a
     * thread that has one.
     */
    private val handler = Handler()
    private var job: Job? = null

    private suspend fun working() {
        // If this call throws, the delayed post below is never reached and polling stops.
        val status = WifiCamera.getBatteryStatus()
        MLog.d("CameraBatteryStatus:level:$status")
        callback(status.level)
        // Removing first leaves at most one pending poll, even when start has been called more
        // than once.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 8000L)
    }

    private val runnable: Runnable = object : Runnable {
        override fun run() {
            start()
        }
    }

    fun start() {
        MLog.d("CameraBatteryStatus:running")
        // Each call replaces the stored job, so stop cancels only the most recent coroutine.
        job = scope.launch {
            working()
        }
    }

    fun stop() {
        MLog.d("CameraBatteryStatus:stop")
        // Cancelling the request in flight keeps it from posting the next poll.
        job?.cancel()
        handler.removeCallbacks(runnable)
    }
}
