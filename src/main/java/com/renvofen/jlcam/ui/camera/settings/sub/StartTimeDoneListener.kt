package com.renvofen.jlcam.ui.camera.settings.sub

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

/**
 * Takes the chosen start time back into the period dialog.
 */
internal class StartTimeDoneListener(
    val click: StartTimeClickListener
) : BottomSettingsDialog.OnDoneListener<String> {

    override fun onDone(dialog: BottomSettingsDialog<String>) {
        click.dialog.setStartTime(dialog.getResult())
    }
}
