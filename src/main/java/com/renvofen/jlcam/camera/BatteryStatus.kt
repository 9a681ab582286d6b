/*
 * Gson fills level from the battery reply; it stays 0 when absent.
 */
package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

/**
 * Setup?GetBatteryStatus, e.g. {"Level":80} (percent).
 */
class BatteryStatus {
    @SerializedName("Level")
    var level: Int = 0
}
