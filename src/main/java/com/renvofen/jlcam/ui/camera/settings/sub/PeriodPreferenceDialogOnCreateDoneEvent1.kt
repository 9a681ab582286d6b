package com.renvofen.jlcam.ui.camera.settings.sub

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

/**
 * Takes the chosen start time back into the period dialog.
 */
internal class PeriodPreferenceDialogOnCreateDoneEvent1(
    val click: PeriodPreferenceDialogOnCreateClick1
) : BottomSettingsDialog.OnDoneListener<String> {

    override fun onDone(dialog: BottomSettingsDialog<String>) {
        click.dialog.setStartTime(dialog.getResult())
    }
}
