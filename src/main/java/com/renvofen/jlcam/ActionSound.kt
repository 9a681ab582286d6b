package com.renvofen.jlcam

import android.content.Context
import android.media.MediaActionSound

/** The system camera sounds for recording and taking a photo. */
@Suppress("UNUSED_PARAMETER")
class ActionSound {
    private val sound = MediaActionSound()

    fun rec(context: Context) = sound.play(MediaActionSound.START_VIDEO_RECORDING)

    fun capture(context: Context) = sound.play(MediaActionSound.SHUTTER_CLICK)

    fun release() = sound.release()
}
