/*
 * Holds a two-state preference that flips on click and snapshots its prior state so restore can
 * roll it back.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class SwitchPreference(
    val onText: String = "",
    val offText: String = "",
    var isChecked: Boolean
): Preference() {

    private var copyChecked: Boolean = isChecked

    override fun restore() {
        super.restore()
        isChecked = copyChecked
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyChecked = isChecked
    }

    override fun getSetValue(): String {
        // Checked maps to "0" and unchecked to "1".
        return if (isChecked) "0" else "1"
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if(setting) return
        // Snapshot before toggling, so restore() returns to the state before this click.
        copy()
        isChecked = !isChecked
        super.onClick(viewDelegate)
        notifyChange()
    }
}
