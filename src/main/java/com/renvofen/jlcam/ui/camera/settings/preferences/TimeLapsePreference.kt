/*
 * Holds a mode position and a time string, with per-mode titles and min/max strings, and edits
 * them through a dialog opened on click. copy() snapshots position and time, and restore() puts
 * both back and notifies with true.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.TimeLapsePreferenceDialog

class TimeLapsePreference(
    val normalTitle: String,
    val tlTitle: String,
    val captureTitle: String,
    var position: Int,
    var time: String,
    val normalMin: String,
    val tlMin: String,
    val normalMax: String,
    val tlMax: String
): Preference() {

    /**
     * Snapshot fields written by copy(); they start equal to the constructor values.
     */
    private var copyPosition: Int = position
    private var copyTime: String = time
    private var summary: String = ""

    override fun restore() {
        super.restore()
        position = copyPosition
        time = copyTime
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyPosition = position
        copyTime = time
    }

    override fun setSummary(summary: String) {
        this.summary = summary
    }

    override fun getSummary(): String {
        // Depends on position only: 0 gives normalTitle, 1 gives tlTitle, and any other value
        // gives captureTitle.
        return when(position) {
            0 -> normalTitle
            1 -> tlTitle
            else -> captureTitle
        }
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // Does nothing while setting is true; otherwise editing is handed to the dialog, and
        // nothing changes here before it opens.
        if(setting) return
        val context = viewDelegate.view.context
        TimeLapsePreferenceDialog(
            context, this, viewDelegate
        ).show()
    }


}
