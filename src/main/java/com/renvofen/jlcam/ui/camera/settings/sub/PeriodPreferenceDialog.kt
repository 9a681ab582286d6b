/*
 * Edits a PeriodPreference in a bottom dialog. The switch and two time rows start from the
 * preference, and each row opens a time picker whose done listener calls setStartTime or
 * setEndTime. Picked times stay in this dialog until done, which snapshots the preference, writes
 * the switch and both times, and notifies so the change is sent.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.widget.Switch
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference

/**
 * On/off with the start and end rows; done hands the result to the preference.
 */
class PeriodPreferenceDialog(context: Context, private val preference: PeriodPreference) :
    BottomSettingsDialog<Boolean>(context) {

    /**
     * Drafts that reach the preference only on done; closing the dialog any other way discards
     * them.
     */
    private var startTime = preference.minTimeValue
    private var endTime = preference.maxTimeValue

    override fun contentLayout(): Int = R.layout.dialog_period

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate inflates the content, so the views below exist only after it runs.
        // setStartTime and setEndTime need it to have run as well.
        super.onCreate(savedInstanceState)
        findViewById<Switch>(R.id.periodSwitch).run {
            text = preference.title
            isChecked = preference.checked
        }
        findViewById<TextView>(R.id.startTimeView).setOnClickListener(StartTimeClickListener(this))
        findViewById<TextView>(R.id.endTimeView).setOnClickListener(EndTimeClickListener(this))
        setStartTime(startTime)
        setEndTime(endTime)
    }

    fun setStartTime(time: String) {
        startTime = time
        findViewById<TextView>(R.id.startTimeView).text = "${preference.minTimeTitle}  $time"
    }

    fun setEndTime(time: String) {
        endTime = time
        findViewById<TextView>(R.id.endTimeView).text = "${preference.maxTimeTitle}  $time"
    }

    override fun getResult(): Boolean = findViewById<Switch>(R.id.periodSwitch).isChecked

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        preference.copy()
        preference.checked = getResult()
        preference.minTimeValue = startTime
        preference.maxTimeValue = endTime
        preference.notifyChange()
        dismiss()
    }
}
