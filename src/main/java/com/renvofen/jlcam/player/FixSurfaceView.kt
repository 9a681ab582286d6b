package com.renvofen.jlcam.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/** The video surface of frg_avi_player; its size comes from the layout's constraints. */
class FixSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr)
