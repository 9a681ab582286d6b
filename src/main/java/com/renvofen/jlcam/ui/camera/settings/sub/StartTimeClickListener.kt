/*
 * On click, opens a TimePreferencesDialog on the owning dialog's context, with its done button
 * handled by a StartTimeDoneListener given this listener.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.view.View

internal class StartTimeClickListener(
    val dialog: PeriodPreferenceDialog): View.OnClickListener {

    override fun onClick(view: View) {
        TimePreferencesDialog(dialog.context, true)
            .setDoneButtonClickEvent(
                StartTimeDoneListener(
                    this
                )
            ).show()
    }
}
