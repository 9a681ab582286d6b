package com.renvofen.jlcam.ui.camera.settings.sub

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

/**
 * Takes the chosen end time back into the period dialog.
 */
internal class EndTimeDoneListener(
    val click: EndTimeClickListener
) : BottomSettingsDialog.OnDoneListener<String> {

    override fun onDone(dialog: BottomSettingsDialog<String>) {
        click.dialog.setEndTime(dialog.getResult())
    }
}
