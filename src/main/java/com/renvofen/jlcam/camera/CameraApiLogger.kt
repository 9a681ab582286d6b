/*
 * Sends each OkHttp log line to logcat at info level under tag "CameraApi".
 */
package com.renvofen.jlcam.camera

import android.util.Log

import okhttp3.logging.HttpLoggingInterceptor

internal object CameraApiLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.i("CameraApi", message)
    }
}
