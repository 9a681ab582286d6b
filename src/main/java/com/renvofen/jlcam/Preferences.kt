package com.renvofen.jlcam

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's shared preferences, opened once at start.
 */
object Preferences {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("jlcam", Context.MODE_PRIVATE)
    }
}
