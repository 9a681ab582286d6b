/*
 * Wraps a saved file for the album grid and the preview pager, using its path as the image, cover,
 * path and preview URL.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.text.format.Formatter
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.media.PreviewItem
import java.io.File

/** A downloaded file; photos by extension, everything else goes to the player. */
class LocalMediaItem(private val file: File) : AlbumItemView.ItemData, PreviewItem {

    override fun getSizeText(context: Context) =
        "${file.extension.uppercase()} ${Formatter.formatShortFileSize(context, file.length())}"

    override fun getImage(): String = file.path

    /**
     * Always false: saved files are never shown as checked or as downloadable.
     */
    override fun isChecked() = false

    override fun isDownload() = false

    override fun getPreviewCoverUrl(): String = file.path

    override fun getPath(): String = file.path

    override fun getPreviewUrl(): String = file.path

    /**
     * Case-insensitive: IMG.JPG counts as a photo, while an .avi file or a file with no extension
     * goes to the player.
     */
    override fun isPreviewVideo() = file.extension.lowercase() !in listOf("jpg", "jpeg", "png")
}
