/*
 * Keeps saved media in a "media" folder in app storage and shares those files with other apps
 * through a FileProvider content URI.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** The folder that downloads go to. */
object MediaStorage {
    private const val AUTHORITY = "com.renvofen.jlcam.fileprovider"

    fun getDir(context: Context): File {
        // Falls back to internal storage when external storage is unavailable. mkdirs runs on
        // every call, so the folder always exists before use.
        val dir = context.getExternalFilesDir("media") ?: File(context.filesDir, "media")
        dir.mkdirs()
        return dir
    }

    // Newest first
    fun getFiles(context: Context): List<File> =
        getDir(context).listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /**
     * The authority must match the provider declared in the manifest.
     */
    fun getUri(context: Context, path: String): Uri =
        FileProvider.getUriForFile(context, AUTHORITY, File(path))

    fun view(context: Context, path: String, isVideo: Boolean) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(getUri(context, path), if (isVideo) "video/*" else "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
