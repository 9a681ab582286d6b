/*
 * Holds an SSID and password with their minimum lengths, and on click opens a dialog given this
 * preference to edit them.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.WifiPreferencesDialog

class WifiPreference (
    var ssid: String,
    var password: String,
    val ssidMinLength: Int,
    val passMinLength: Int
): Preference() {

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.view.context

        WifiPreferencesDialog(context, this).show()

    }

}
