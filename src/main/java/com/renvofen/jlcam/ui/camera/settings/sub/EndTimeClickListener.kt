/*
 * Opens a time picker for the period's end row; EndTimeDoneListener writes the picked time back
 * into the period dialog.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.view.View

internal class EndTimeClickListener(
    val dialog: PeriodPreferenceDialog): View.OnClickListener {

    override fun onClick(view: View) {
        // Like StartTimeClickListener, for the end time.
        TimePreferencesDialog(dialog.context, true)
            .setDoneButtonClickEvent(
                EndTimeDoneListener(
                    this
                )
            ).show()
    }
}
