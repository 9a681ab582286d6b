/*
 * Suspend layer over CameraApi.instance: each function sends one camera request and awaits its
 * reply. loadCameraInfo fills the shared featuresEnable and translate fields, which keep their
 * defaults until it runs.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.net.wifi.WifiManager
import com.google.gson.Gson
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate
import java.io.IOException

data class FeaturesEnable(val nightMode: Boolean = false, val remoteImagePrint: Boolean = false)

object WifiCamera {
    var featuresEnable: FeaturesEnable = FeaturesEnable()
    var translate: PreferenceTranslate? = null

    private val api get() = CameraApi.instance

    /**
     * True when the phone's current Wi-Fi gateway is the camera.
     */
    fun isCameraAP(context: Context): Boolean {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        val g = wifi.dhcpInfo?.gateway ?: return false
        // DhcpInfo keeps the address in little-endian order.
        return "${g and 0xff}.${g shr 8 and 0xff}.${g shr 16 and 0xff}.${g ushr 24}" == CameraApi.IP
    }

    /**
     * If GetTranslation fails, featuresEnable has already been replaced while translate keeps its
     * old value.
     */
    suspend fun loadCameraInfo() {
        val features = api.getSetupJson("GetFeatures").await().string()
        featuresEnable = Gson().fromJson(lenientJson(features), FeaturesEnable::class.java)
            ?: throw IOException("no features")
        translate = PreferenceTranslate(api.getSetupJson("GetTranslation").await().string())
    }

    suspend fun getBatteryStatus(): BatteryStatus = api.getBatteryStatus().await()

    suspend fun getSDCardInfo(): SDCardInfo = api.getSDCardInfo().await()

    suspend fun setMode(mode: String): CamResponse = api.setMode(mode).await()

    /**
     * The setting takes the strings 1 and 0.
     */
    suspend fun setNightMode(on: Boolean): CamResponse =
        api.setting(mapOf("NightMode" to if (on) "1" else "0")).await()

    // Shutter: 1 starts recording, 0 stops it, 2 takes a photo, 3 takes and prints one.
    suspend fun record(start: Boolean): CamResponse = api.action(if (start) 1 else 0).await()

    suspend fun photo(print: Boolean): CamResponse = api.action(if (print) 3 else 2).await()

    /**
     * True only when the reply's Result is 0.
     */
    suspend fun powerOff(): Boolean = api.powerOff().await().success

    /**
     * Sends the two stream steps in order, the second after the first answers; neither reply is
     * checked.
     */
    suspend fun checkPreviewEnable() {
        api.execute(CameraApi.PREPAREVIDEOSTREAM_STEP).await()
        api.execute(CameraApi.PREPAREVIDEOSTREAM_STEP2).await()
    }
}
