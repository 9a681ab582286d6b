package com.renvofen.jlcam.ui.camera.settings.sub

import android.view.View

internal class PeriodPreferenceDialogOnCreateClick2(
    val dialog: PeriodPreferenceDialog): View.OnClickListener {

    override fun onClick(view: View) {
        // Differs from PeriodPreferenceDialogOnCreateClick1 only in its done event.
        TimePreferencesDialog(dialog.context, true)
            .setDoneButtonClickEvent(
                PeriodPreferenceDialogOnCreateDoneEvent2(
                    this
                )
            ).show()
    }
}
