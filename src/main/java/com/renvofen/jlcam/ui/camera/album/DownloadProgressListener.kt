/*
 * Forwards FileDownload events to a Downloader's dialog. Progress moves the bar, and the
 * "index/count" text changes only when the task index changes. When all tasks finish, it posts
 * Complete with the succeeded and failed tasks and dismisses the dialog, which also triggers the
 * Downloader's cancel.
 */
package com.renvofen.jlcam.ui.camera.album

import com.renvofen.jlcam.camera.download.FileDownload
import java.io.File

internal class DownloadProgressListener(private val downloader: Downloader) : FileDownload.Event {

    override fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int) {
        if (downloader.currentIndex != taskIndex) {
            downloader.countTextView.text = "$taskIndex/$taskCount"
            downloader.currentIndex = taskIndex
        }

        downloader.progressBar.progress = progress
    }

    override fun onTaskComplete(url: String, save: File) {
    }

    override fun onAllTaskComplete(success: ArrayList<FileDownload.Task>, fail: ArrayList<FileDownload.Task>) {
        downloader.downloadEvent.value = AlbumViewModel.DownloadEvent.Complete(success, fail)
        downloader.dialog.dismiss()
    }

}
