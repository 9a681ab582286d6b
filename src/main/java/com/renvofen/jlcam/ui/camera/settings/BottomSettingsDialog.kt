/*
 * Shows a subclass's layout inside a shared frame with a done button, pinned to the bottom of the
 * window at full width. Pressing done calls doneButtonClickEvent, which hands the dialog to the
 * registered listener so it can read getResult(). The base class never dismisses the dialog, so
 * the listener or an override must do it.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.renvofen.jlcam.R

/**
 * A dialog at the bottom of the screen showing contentLayout() above a done button.
 */
abstract class BottomSettingsDialog<T>(context: Context) : Dialog(context) {

    fun interface OnDoneListener<T> {
        fun onDone(dialog: BottomSettingsDialog<T>)
    }

    private var doneListener: OnDoneListener<T>? = null

    abstract fun contentLayout(): Int

    abstract fun getResult(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bottom_settings)
        layoutInflater.inflate(contentLayout(), findViewById<ViewGroup>(R.id.contentLayout), true)
        findViewById<View>(R.id.doneButton).setOnClickListener { doneButtonClickEvent() }
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    open fun doneButtonClickEvent() {
        doneListener?.onDone(this)
    }

    /**
     * Returns this so the call can chain straight into show().
     */
    fun setDoneButtonClickEvent(listener: OnDoneListener<T>): BottomSettingsDialog<T> {
        doneListener = listener
        return this
    }
}
