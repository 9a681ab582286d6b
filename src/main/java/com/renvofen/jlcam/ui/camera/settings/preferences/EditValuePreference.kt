/*
 * Holds a switch state and a text value that the user edits together in one alert dialog. OK
 * snapshots the old pair with copy(), stores the new pair and calls notifyChange() so the settings
 * screen sends it. If the camera refuses, restore() puts the snapshot back and only refreshes the
 * row.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R

/**
 * On/off plus a value (a password or serial number) that is edited with the hint shown.
 */
class EditValuePreference(
    val hint: String,
    val on: String,
    val off: String,
    var switchChecked: Boolean,
    var value: String
) : Preference() {

    /**
     * Snapshot used by restore(); until the first copy() it holds the constructed values.
     */
    private var copyChecked = switchChecked
    private var copyValue = value

    override fun getSummary(): String = if (switchChecked) on else off

    // Like the other switches, on is "0"
    override fun getSetValue(): String = if (switchChecked) "0" else "1"

    override fun copy() {
        super.copy()
        copyChecked = switchChecked
        copyValue = value
    }

    override fun restore() {
        super.restore()
        switchChecked = copyChecked
        value = copyValue
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // Ignored while a change is in flight, so a second edit cannot overwrite the snapshot
        // before the reply arrives.
        if (setting) return
        super.onClick(viewDelegate)
        val context = viewDelegate.view.context
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_value, null)
        val switch = view.findViewById<Switch>(R.id.valueSwitch)
        val edit = view.findViewById<EditText>(R.id.valueEditText)
        switch.text = "$on / $off"
        switch.isChecked = switchChecked
        edit.hint = hint
        edit.setText(value)
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                copy()
                switchChecked = switch.isChecked
                value = edit.text.toString()
                // Sent even when nothing was altered, since OK always commits.
                notifyChange()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
