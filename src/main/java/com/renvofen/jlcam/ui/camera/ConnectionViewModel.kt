package com.renvofen.jlcam.ui.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import kotlinx.coroutines.launch
import unnamed.MLog

class ConnectionViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {

    fun isCameraAP(context: Context) = WifiCamera.isCameraAP(context)

    /**
     * block gets the result on the main thread, false when the request fails.
     */
    fun powerOff(context: Context, block: (Boolean) -> Unit) {
        launch {
            block(runCatching { WifiCamera.powerOff() }.getOrDefault(false))
        }
    }

    /**
     * Switches the camera to mode and loads what WifiCamera keeps from it; block(false) on any
     * failure.
     */
    fun connection(mode: String, block: (Boolean) -> Unit) {
        launch {
            val success = try {
                WifiCamera.setMode(mode).success && run { WifiCamera.loadCameraInfo(); true }
            } catch (e: Exception) {
                MLog.d("connection:$e")
                false
            }
            block(success)
        }
    }
}
