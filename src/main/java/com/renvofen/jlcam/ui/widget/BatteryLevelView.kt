/*
 * Shows a battery icon picked by charge level, and starts at the level-3 icon until a caller sets
 * another level.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.renvofen.jlcam.R

class BatteryLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    init{
        setLevel(3)
    }

    /**
     * 设置电池电量, 0~3
     * */
    fun setLevel(level: Int) {
        // Only 0, 1 and 2 get their own icon; every other value, such as -1 or 5, shows the
        // level-3 icon.
        when (level) {
            0 -> setImageResource(R.drawable.ic_battery_0)
            1 -> setImageResource(R.drawable.ic_battery_1)
            2 -> setImageResource(R.drawable.ic_battery_2)
            else -> setImageResource(R.drawable.ic_battery_3)
        }
    }
}
