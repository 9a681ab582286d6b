/*
 * Edits a TimeLapsePreference: three radio buttons pick the mode, and a row opens a time picker
 * for the interval. The picker is bounded by the checked mode's range, and the picked value is
 * clamped again and kept as hh:mm:ss. Done snapshots the preference, writes the mode and interval,
 * points it at the row that opened this dialog and notifies.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceViewDelegate
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference

/**
 * The time-lapse mode and its interval ("hh:mm:ss"), kept within the preference's range.
 */
class TimeLapsePreferenceDialog(
    context: Context,
    private val preference: TimeLapsePreference,
    private val viewDelegate: PreferenceViewDelegate
) : BottomSettingsDialog<Int>(context) {

    private val modeIds = intArrayOf(R.id.mode0View, R.id.mode1View, R.id.mode2View)
    private var time = preference.time

    override fun contentLayout(): Int = R.layout.dialog_time_lapse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preference.run { arrayOf(normalTitle, tlTitle, captureTitle) }.forEachIndexed { i, text ->
            findViewById<RadioButton>(modeIds[i]).text = text
        }
        // Out-of-range positions are clamped, so one button always starts checked; for example, 5
        // checks the third button.
        findViewById<RadioButton>(modeIds[preference.position.coerceIn(0, 2)]).isChecked = true
        val intervalView = findViewById<TextView>(R.id.intervalView)
        intervalView.text = time
        intervalView.setOnClickListener {
            val (min, max) = range()
            val t = seconds(time)
            TimePreferencesDialog(context, false)
                .setHour(t / 3600, min / 3600, max / 3600)
                .setMinute(t / 60 % 60, 0, 59)
                .setSec(t % 60, 0, 59)
                .setDoneButtonClickEvent {
                    // Clamped because the separate hour, minute and second pickers can still form
                    // a time outside the range. For example, 3723 seconds is kept as 01:02:03.
                    val s = seconds(it.getResult()).coerceIn(min, max)
                    time = "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
                    intervalView.text = time
                }.show()
        }
    }

    /** The interval range in seconds: the time range in mode 1, the shot range otherwise. */
    private fun range(): Pair<Int, Int> {
        val (min, max) = preference.run { if (getResult() == 1) tlMin to tlMax else normalMin to normalMax }
        // A maximum of zero or one that cannot be parsed becomes 86399, which is 23:59:59.
        return seconds(min) to (seconds(max).takeIf { it > 0 } ?: 86399)
    }

    /**
     * Reads each colon part in base 60: "01:02:03" gives 1, then 62, then 3723. Parts that cannot
     * be parsed count as 0.
     */
    private fun seconds(time: String) = time.split(":").fold(0) { s, part -> s * 60 + (part.toIntOrNull() ?: 0) }

    /**
     * The checked button's index in modeIds, or -1 when none of them is checked.
     */
    override fun getResult(): Int = modeIds.indexOf(findViewById<RadioGroup>(R.id.modeGroup).checkedRadioButtonId)

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        preference.copy()
        preference.position = getResult()
        preference.time = time
        preference.viewDelegate = viewDelegate
        preference.notifyChange()
        dismiss()
    }
}
