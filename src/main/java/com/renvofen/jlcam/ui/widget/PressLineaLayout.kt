/*
 * Dims this LinearLayout to 90% opacity while it is pressed and restores full opacity on release
 * or cancel, leaving click handling to the normal view path.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

class PressLineaLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Being clickable makes the layout claim the gesture on ACTION_DOWN, so the later UP or
        // CANCEL that restores alpha reaches the listener.
        isClickable = true
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> v.alpha = 0.9f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
                }
                // 在这里返回false，保证同时响应onTouch和onClick等事件
                return false
            }
        })
    }
}
