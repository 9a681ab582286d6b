/*
 * Maps a menu's cmd string, or an item's raw type number, to the UI type codes that MenuBuilder
 * branches on. Any input not listed yields -1.
 */
package com.renvofen.jlcam.camera.settings

class MenuTypeConverter {

    /**
     * Matching is exact and case-sensitive, so a cmd that differs only in case or spacing falls
     * through to -1.
     */
    fun convertByCmd(cmd: String): Int {
        return when (cmd) {
            "Reset", "Format" -> {
                101
            }

            "EndlessCapture", "AudioRecording", "SideMotionSensors", "BeepSound" -> {
                102
            }

            "FW Version" -> 103

            "TimeLapseMode" -> 108

            "SerialNoEn", "PasswordProtectionMode" -> {
                104
            }

            "TargetRecordingTime" -> {
                106
            }

            "VideoLength", "Language", "PhotoSeries", "VideoResolution", "ShotLag",
            "SensitivityMotionSensors", "Mode", "TLVideoResolution", "PhotoStamp", "PhotoResolution" -> {
                100
            }

            "nocmd" -> 110
            else -> -1
        }
    }

    /**
     * Only raw types 0, 3 and 7 have codes.
     */
    fun convertByType(type: Int): Int {
        return when (type) {
            0 -> {
                100
            }

            3 -> {
                107
            }

            7 -> {
                109
            }

            else -> -1
        }
    }
}
