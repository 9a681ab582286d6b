/*
 * Outcome of a camera action: a value, or a throwable with text.
 */
package com.renvofen.jlcam.camera

sealed class ResultX<out T> {
    data class Success<out T>(val value: T) : ResultX<T>()
    data class Fail(val throwable: Throwable? = null, val info: String = "") : ResultX<Nothing>()
}
