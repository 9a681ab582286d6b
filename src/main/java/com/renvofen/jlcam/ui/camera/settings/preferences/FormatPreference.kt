/*
 * Shows a confirmation alert and, on OK, notifies the listener so the fixed value "1" is sent;
 * cancel sends nothing.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog

/**
 * A command sent after the user confirms (title and content of the confirmation).
 */
open class FormatPreference(title: String, val content: String) : Preference() {

    /**
     * Kept apart from the base title, which this class does not set, and used as the confirmation
     * alert's heading.
     */
    private val confirmTitle = title

    override fun getSetValue(): String = "1"

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        super.onClick(viewDelegate)
        AlertDialog.Builder(viewDelegate.view.context)
            .setTitle(confirmTitle)
            .setMessage(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> notifyChange() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
