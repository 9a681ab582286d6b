package com.renvofen.jlcam.ex

object Time {
    fun formatTime(se: Int): String {
        val hh = se / 3600
        val mm = (se % 3600) / 60
        val ss = se % 60
        // For example, 125 gives "02:05" and 3725 gives "01:02:05".
        if (hh > 0) return String.format("%02d:%02d:%02d", hh, mm, ss)
        return String.format("%02d:%02d", mm,  ss)
    }
}
