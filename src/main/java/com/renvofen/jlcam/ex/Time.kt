/*
 * Formats a count of seconds as minutes and seconds, adding an hours field only from one hour
 * upward.
 */
package com.renvofen.jlcam.ex

object Time {
    fun formatTime(seconds: Int): String {
        val hh = seconds / 3600
        val mm = (seconds % 3600) / 60
        val ss = seconds % 60
        // For example, 125 gives "02:05" and 3725 gives "01:02:05".
        if (hh > 0) return String.format("%02d:%02d:%02d", hh, mm, ss)
        return String.format("%02d:%02d", mm,  ss)
    }
}
