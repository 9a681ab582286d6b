/*
 * Offers a single-choice list of entries and sends the chosen entry's value. The summary shows the
 * matching entry's name, or the raw value when no entry matches.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog

class ListPreference(val entries: Array<Entry>, var value: String) : Preference() {

    private var copyValue = value

    override fun getSummary(): String = entries.find { it.value == value }?.name ?: value

    override fun getSetValue(): String = value

    override fun copy() {
        super.copy()
        copyValue = value
    }

    override fun restore() {
        super.restore()
        value = copyValue
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        super.onClick(viewDelegate)
        val names = entries.map { it.name }.toTypedArray()
        // If no entry matches, the index is -1 and no item starts checked.
        AlertDialog.Builder(viewDelegate.view.context)
            .setTitle(title)
            .setSingleChoiceItems(names, entries.indexOfFirst { it.value == value }) { dialog, which ->
                dialog.dismiss()
                // Picking the current value only closes the list. A different value is first
                // snapshotted with copy() so that restore() can revert it.
                if (entries[which].value != value) {
                    copy()
                    value = entries[which].value
                    notifyChange()
                }
            }
            .show()
    }
}
