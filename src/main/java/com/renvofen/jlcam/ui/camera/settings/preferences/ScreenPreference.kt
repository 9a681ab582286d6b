/*
 * Connects preferences to their rows and opens grouped sub-lists. newView makes a PreferenceView
 * and links it both ways with the preference, so notifyChange refreshes that row and reaches the
 * listener. ScreenPreference builds a fresh list on every click: a new date row followed by its
 * items. They all share its listener, so changes made inside reach the same sender as the
 * top-level rows.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.sub.DatePreferencesDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A row showing the preference, whose changes go to the listener.
 */
fun Preference.newView(context: Context, listener: Preference.OnChangeListener?): PreferenceView {
    val view = PreferenceView(context)
    // Without a listener, notifyChange only refreshes the row and sends nothing.
    this.listener = listener
    viewDelegate = view
    view.preference = this
    return view
}

/**
 * A sub-list of items, headed by the date-and-time row.
 */
class ScreenPreference(val items: Array<Preference>) : Preference() {

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        super.onClick(viewDelegate)
        val context = viewDelegate.view.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        (listOf(dateRow(context)) + items).forEach { list.addView(it.newView(context, listener)) }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(ScrollView(context).apply { addView(list) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun dateRow(context: Context): Preference = object : Preference() {
        // Milliseconds chosen in the date dialog. They are sent as ten digits, two each for year,
        // month, day, hour and minute.
        private var time = 0L

        // The camera takes the time as yyMMddHHmm
        override fun getSetValue(): String = SimpleDateFormat("yyMMddHHmm", Locale.US).format(Date(time))

        override fun restore() {
            super.restore()
            notifyChange(true)
        }

        override fun onClick(viewDelegate: PreferenceViewDelegate) {
            if (setting) return
            super.onClick(viewDelegate)
            // The picker starts at the current time.
            DatePreferencesDialog(viewDelegate.view.context, System.currentTimeMillis())
                .setDoneButtonClickEvent {
                    it.dismiss()
                    // Taken after dismissing but before the new time and summary are set, so a
                    // refusal restores the old summary.
                    copy()
                    time = it.getResult()
                    summary = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(time))
                    notifyChange()
                }.show()
        }
    }.apply {
        key = "TimeDateYYMMDDhhmm"
        title = context.getString(R.string.preference_date_time)
    }
}
