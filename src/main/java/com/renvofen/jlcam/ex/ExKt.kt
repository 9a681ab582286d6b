/*
 * Kotlin extension helpers for Android UI code: an unlocked lazy delegate, LiveData observation
 * with a lambda, toast shortcuts, enabled-state dimming, menu icon toggling, keyword spans in text
 * and click throttling. The throttle keeps one top-level lastClickTime shared by every view that
 * uses setNoDoubleClickListener. An accepted click on one view therefore also blocks clicks on any
 * other such view until the delay passes.
 */
package com.renvofen.jlcam.ex

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.Calendar
import java.util.regex.Pattern
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

const val MIN_CLICK_DELAY_TIME = 1000
private var lastClickTime: Long = 0

/**
 * LazyThreadSafetyMode.NONE does no locking, so the value must only be first read from a single
 * thread.
 */
fun <T> lazyFast(block: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, block)

fun <T> LiveData<T>.observeS(owner: LifecycleOwner, block: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            block(value)
        }
    })
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Context.toast(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

/**
 * requireContext throws IllegalStateException when the fragment is not attached, so this must only
 * be called while attached.
 */
fun Fragment.toast(msg: String) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
}

fun Fragment.toast(msg: Int) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
}

var View.enable: Boolean
    get() = this.isEnabled
    set(value) {
        this.isEnabled = value
        // A disabled view is drawn at half opacity, and re-enabling it restores full opacity.
        alpha = if (value) {
            1f
        } else {
            0.5f
        }
    }

/**
 * Flips the checked state, then shows the check icon when now checked and the normal icon
 * otherwise; mutate() gives this icon its own drawable state so the tint does not spread to other
 * users of the same drawable.
 */
fun MenuItem.checked(color: Int, check: Int, normal: Int) {
    this.isChecked = !this.isChecked
    this.setIcon(if (!this.isChecked) normal else check)
    DrawableCompat.setTint(this.icon.mutate(), color)
}

fun TextView.setTextHighLightWithClick(
    text: String,
    keyWord: String,
    listener: View.OnClickListener,
    keyWord1: String,
    listener1: View.OnClickListener
) {
    isClickable = true
    highlightColor = Color.BLUE
    // LinkMovementMethod passes taps on the text to the spans set below.
    movementMethod = LinkMovementMethod.getInstance()
    val spannableString = SpannableString(text)
    // Both keywords are compiled as regular expressions, so characters such as '.' or '(' act as
    // pattern syntax rather than literal text.
    val keyWord0Pattern = Pattern.compile(keyWord)
    val keyWord1Pattern = Pattern.compile(keyWord1)
    val matcher0 = keyWord0Pattern.matcher(spannableString)
    val matcher1 = keyWord1Pattern.matcher(spannableString)
    // Every match of the first keyword gets a span with listener and every match of the second
    // gets listener1; both scans run over the same text, so their matches may overlap.
    while (matcher0.find()) {
        // 正则表达式匹配到的位置
        val start = matcher0.start()
        val end = matcher0.end()
        spannableString.setSpan(MyClickSpan(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    while (matcher1.find()) {
        // 正则表达式匹配到的位置
        val start = matcher1.start()
        val end = matcher1.end()
        spannableString.setSpan(MyClickSpan(listener1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    this.text = spannableString
}

/**
 * Matches the keywords in the same way but returns the string and also colours each match blue;
 * the caller must still set a LinkMovementMethod on the view that shows it.
 */
fun getTextHighLightWithClick(
    text: String,
    keyWord: String,
    listener: View.OnClickListener,
    keyWord1: String,
    listener1: View.OnClickListener
): SpannableString {
    val spannableString = SpannableString(text)
    val keyWord0Pattern = Pattern.compile(keyWord)
    val keyWord1Pattern = Pattern.compile(keyWord1)
    val matcher0 = keyWord0Pattern.matcher(spannableString)
    val matcher1 = keyWord1Pattern.matcher(spannableString)
    while (matcher0.find()) {
        // 正则表达式匹配到的位置
        val start = matcher0.start()
        val end = matcher0.end()
        val colorSpan = ForegroundColorSpan(Color.BLUE)
        spannableString.setSpan(MyClickSpan(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    while (matcher1.find()) {
        // 正则表达式匹配到的位置
        val start = matcher1.start()
        val end = matcher1.end()
        val colorSpan1 = ForegroundColorSpan(Color.BLUE)
        spannableString.setSpan(MyClickSpan(listener1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(colorSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannableString
}

fun View.setNoDoubleClickListener(onClick: (v: View) -> Unit, delayTime: Int = MIN_CLICK_DELAY_TIME) {
    setOnClickListener {
        val currentTime = Calendar.getInstance().timeInMillis
        // The comparison is strict. With the default 1000 ms, after a click accepted at 5000 ms,
        // clicks at 5800 ms and 6000 ms are dropped and one at 6001 ms is accepted.
        if (currentTime - lastClickTime > delayTime) {
            lastClickTime = currentTime
            onClick(it)
        }
    }
}
