/*
 * Lets a plain click listener handle taps on a span of text.
 */
package com.renvofen.jlcam.ex

import android.text.style.ClickableSpan
import android.view.View

class MyClickSpan(private val listener: View.OnClickListener) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener.onClick(widget)
    }
}
