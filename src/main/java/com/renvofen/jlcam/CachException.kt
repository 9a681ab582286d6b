package com.renvofen.jlcam

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Writes an uncaught exception's stack trace to crash.log in the app's files, then hands it on to
 * the handler that was there before.
 */
class CachException : Thread.UncaughtExceptionHandler {
    private lateinit var app: Application
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun attach(app: Application) {
        this.app = app
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val trace = StringWriter()
            e.printStackTrace(PrintWriter(trace))
            File(app.filesDir, "crash.log").appendText("${System.currentTimeMillis()} ${t.name}\n$trace\n")
        } catch (ignored: Exception) {
        }
        previous?.uncaughtException(t, e)
    }
}
