/*
 * Pairs a list choice's shown name with the value it sends.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

data class Entry(val name: String, val value: String)
