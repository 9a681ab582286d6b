/*
 * Loads images into an ImageView through the app's generated GlideApp, with centre-cropping. A
 * null url clears the view's current request and image so it shows nothing.
 */
package com.renvofen.jlcam.ex

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp

fun ImageView.loadImage(url: String?) {
    if (url == null) {
        GlideApp.with(context).clear(this)
        return
    }
    GlideApp.with(context).load(url).centerCrop().into(this)
}

fun ImageView.loadImageFormMjegAvi(url: String?) {
    if (url == null) {
        GlideApp.with(context).clear(this)
        return
    }
    // The string is parsed into a Uri before loading, so Glide receives a Uri model rather than a
    // string.
    GlideApp.with(context).load(Uri.parse(url)).centerCrop().into(this)
}

fun ImageView.loadImageDontAnimate(url: String?) {
    if (url == null) {
        GlideApp.with(context).clear(this)
        return
    }

    // Skips the disk cache, so each load is fetched again.
    GlideApp.with(context)
        .load(url)
        .centerCrop()
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .dontAnimate() // 去除淡入显示效果
        .into(this)
}
