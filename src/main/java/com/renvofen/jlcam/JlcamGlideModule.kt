package com.renvofen.jlcam

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Makes Glide's compiler generate com.renvofen.jlcam.GlideApp.
 */
@GlideModule
class JlcamGlideModule : AppGlideModule()
