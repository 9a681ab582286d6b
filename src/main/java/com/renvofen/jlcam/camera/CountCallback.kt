/*
 * Receives each second count that CountTimerWrapper reports.
 */
package com.renvofen.jlcam.camera

fun interface CountCallback {
    fun onCount(count: Int)
}
