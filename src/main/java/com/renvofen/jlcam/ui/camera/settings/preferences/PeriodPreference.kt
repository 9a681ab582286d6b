/*
 * Stores a schedule switch with its start and end times. Editing happens in
 * PeriodPreferenceDialog, which calls copy(), writes the new fields and notifies. The summary
 * reads like "08:00 - 18:00" when on and shows the off text otherwise. restore() brings back all
 * three fields without resending.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.PeriodPreferenceDialog

/**
 * On/off with a start and end time ("hh:mm").
 */
class PeriodPreference(
    val on: String,
    val off: String,
    var checked: Boolean,
    val minTimeTitle: String,
    val maxTimeTitle: String,
    var minTimeValue: String,
    var maxTimeValue: String
) : Preference() {

    private var copyChecked = checked
    private var copyMin = minTimeValue
    private var copyMax = maxTimeValue

    override fun getSummary(): String = if (checked) "$minTimeValue - $maxTimeValue" else off

    override fun getSetValue(): String = if (checked) "0" else "1"

    override fun copy() {
        super.copy()
        copyChecked = checked
        copyMin = minTimeValue
        copyMax = maxTimeValue
    }

    override fun restore() {
        super.restore()
        checked = copyChecked
        minTimeValue = copyMin
        maxTimeValue = copyMax
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        super.onClick(viewDelegate)
        // The dialog edits this same object, so no result is read back here.
        PeriodPreferenceDialog(viewDelegate.view.context, this).show()
    }
}
