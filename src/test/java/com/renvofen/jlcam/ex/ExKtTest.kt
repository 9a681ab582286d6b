/*
 * Checks the keyword link helpers. Each occurrence of a keyword gets a ClickableSpan that calls
 * that keyword's listener, and the TextView extension does the same on the view's own text.
 * Time.formatTime turns seconds into a clock string.
 */
package com.renvofen.jlcam.ex

import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExKtTest {
    @Test
    fun keywordLinksCallTheirListeners() {
        val clicks = mutableListOf<String>()
        val text = getTextHighLightWithClick(
            "Read the terms and the policy; the terms apply.",
            "terms", View.OnClickListener { clicks.add("terms") },
            "policy", View.OnClickListener { clicks.add("policy") }
        )
        val view = TextView(RuntimeEnvironment.getApplication())
        text.getSpans(0, text.length, ClickableSpan::class.java).forEach { it.onClick(view) }
        // "terms" occurs twice, so it gets two spans. The clicks are sorted because span order is
        // not checked.
        assertEquals(listOf("policy", "terms", "terms"), clicks.sorted())

        // "none" does not occur in the text, so only one span is expected.
        view.setTextHighLightWithClick("a terms b", "terms", View.OnClickListener { clicks.add("set") },
            "none", View.OnClickListener { clicks.add("none") })
        val spanned = view.text as android.text.Spanned
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).single().onClick(view)
        assertEquals("set", clicks.last())
        // 125 s is 2 min 5 s. 3725 s is 1 h 2 min 5 s, and hours appear only in the second string.
        assertEquals(listOf("02:05", "01:02:05"), listOf(Time.formatTime(125), Time.formatTime(3725)))
    }
}
