/*
 * Shows a bottom settings dialog where the user picks a date and a time separately, and returns
 * them combined as epoch milliseconds. onCreate splits the incoming timestamp into fields, shows
 * them and seeds valueArray. Each picker callback overwrites its part of valueArray and relabels
 * its text view. getResult rebuilds the moment from valueArray alone.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DatePreferencesDialog : BottomSettingsDialog<Long> {

    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Original date fields from the timestamp. They seed the date picker every time, so reopening
     * it starts from the original date rather than the last pick.
     */
    private val dateArray = IntArray(3)
    private val timeArray = IntArray(2)
    /**
     * Current choice as year, zero-based month, day of month, hour of day and minute; getResult
     * reads it.
     */
    private val valueArray = IntArray(5)
    private val timestamp: Long

    constructor(
        context: Context, timestamp: Long
    ) : super(context) {
        this.timestamp = timestamp
    }

    override fun contentLayout(): Int {
        return R.layout.dialog_date_preferences
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.dateTextView).setOnClickListener { dateDialog() }
        findViewById<TextView>(R.id.timeTextView).setOnClickListener { timeDialog() }

        // The calendar uses the default time zone, so the split fields are local time.
        calendar.time = Date(timestamp)
        dateArray[0] = calendar.get(Calendar.YEAR)
        dateArray[1] = calendar.get(Calendar.MONTH)
        dateArray[2] = calendar.get(Calendar.DAY_OF_MONTH)
        valueArray[0] = dateArray[0]
        valueArray[1] = dateArray[1]
        valueArray[2] = dateArray[2]
        // Month is zero-based, so 1 is added for display: index 0 shows as 01.
        findViewById<TextView>(R.id.dateTextView).text = String.format("%d.%02d.%02d",
            dateArray[0], dateArray[1]+1, dateArray[2])
        timeArray[0] = calendar.get(Calendar.HOUR_OF_DAY)
        timeArray[1] = calendar.get(Calendar.MINUTE)
        valueArray[3] = timeArray[0]
        valueArray[4] = timeArray[1]

        findViewById<TextView>(R.id.timeTextView).text =
            String.format("%02d:%02d", timeArray[0], timeArray[1])
    }

    override fun getResult(): Long {
        // Seconds and milliseconds are zero here, so any seconds in the incoming timestamp are
        // dropped.
        return GregorianCalendar(
            valueArray[0],
            valueArray[1],
            valueArray[2],
            valueArray[3],
            valueArray[4]
        ).timeInMillis
    }

    private fun dateDialog() {
        DatePickerDialog(context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                    valueArray[0] = year
                    valueArray[1] = month
                    valueArray[2] = dayOfMonth
                    findViewById<TextView>(R.id.dateTextView).text =
                        String.format("%d.%02d.%02d",year, month+1, dayOfMonth)
                }
            },
            dateArray[0], dateArray[1], dateArray[2]).show()
    }

    private fun timeDialog() {
        // false selects the 12-hour picker layout; hourOfDay still arrives as 0 to 23.
        TimePickerDialog(context,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(timePicker: TimePicker, hourOfDay: Int, minute: Int) {
                    valueArray[3] = hourOfDay
                    valueArray[4] = minute
                    findViewById<TextView>(R.id.timeTextView).text =
                        String.format("%02d:%02d", hourOfDay, minute)
                }
            }, timeArray[0], timeArray[1], false).show()
    }
}
