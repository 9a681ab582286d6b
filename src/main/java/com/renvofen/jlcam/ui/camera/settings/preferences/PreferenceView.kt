/*
 * Shows one settings row for a Preference. Assigning preference copies its enable state, title,
 * summary and switch state into the views inflated from item_preference. A click on the row goes
 * to the preference's onClick. Callers refresh the row through updatePreference from
 * PreferenceViewDelegate.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.TypedArrayUtils
import com.renvofen.jlcam.R

class PreferenceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), PreferenceViewDelegate {

    var preference: Preference? = null
        set(value) {
            field = value
            value?.run {
                setPreferenceEnable(this@PreferenceView, enable)
                findViewById<TextView>(R.id.titleView).text = title
                // summary
                if (summary.isNotEmpty()) {
                    findViewById<TextView>(R.id.summaryView).run {
                        visibility = View.VISIBLE
                        text = summary
                    }
                } else {
                    findViewById<TextView>(R.id.summaryView).run {
                        visibility = View.GONE
                    }
                }
                // switch
                findViewById<Switch>(R.id.switchView).run {
                    // The switch is shown only for SwitchPreference rows and hidden for every
                    // other type.
                    val checked = value is SwitchPreference
                    visibility = if (checked) View.VISIBLE else View.GONE
                    if (checked) this.isChecked = (value as SwitchPreference).isChecked
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true)
        // Padding is given in dp and converted to pixels: 70 left, 15 top, 16 right, 15 bottom.
        setPadding(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, resources.displayMetrics)
                .toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                .toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics)
                .toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                .toInt()
        )
        // Uses the theme's selectableItemBackground as the row background; the typed array is
        // recycled right after reading it.
        val typedArray = context.theme.obtainStyledAttributes(
            intArrayOf(R.attr.selectableItemBackground)
        )
        background = TypedArrayUtils.getDrawable(typedArray, 0, 0)
        typedArray.recycle()

        isClickable = true

        setOnClickListener {
            preference?.onClick(this)
        }
    }

    override fun updatePreference(preference: Preference) {
        this.preference = preference
    }

    override fun getView(): View = this

    /**
     * Disabled views fade to 0.2 alpha and stop taking clicks; this runs on every non-null
     * assignment and overrides the clickable flag set in init.
     */
    fun setPreferenceEnable(view: View, enable: Boolean) {
        view.alpha = if (enable) 1f else 0.2f
        view.isEnabled = enable
        view.isClickable = enable
    }
}
