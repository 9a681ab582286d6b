/*
 * Passes title and content unchanged to FormatPreference and adds nothing.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class ResetPreference(title: String, content: String) : FormatPreference(title, content)
