/*
 * Runs a batch of file downloads behind a progress dialog and reports start and end through
 * downloadEvent. addTask resets the views and the index, queues the tasks and shows the dialog.
 * DownloadProgressListener then updates the views and posts Complete. Any dismissal, whether from
 * Cancel or from the listener after completion, cancels the FileDownload.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.download.FileDownload

internal class Downloader(private val context: Context) : DialogInterface.OnDismissListener {

    val downloadEvent = MutableLiveData<AlbumViewModel.DownloadEvent>()
    /**
     * Built on first use, after init has inflated rootView. Being non-cancelable, it closes only
     * through Cancel or code.
     */
    internal val dialog: AlertDialog by lazy(LazyThreadSafetyMode.NONE) {
        AlertDialog.Builder(context)
            .setView(rootView)
            .setTitle(R.string.downloading)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(this)
            .create()
    }
    private lateinit var rootView: View
    internal lateinit var progressBar: ProgressBar
    private lateinit var progressTextView: TextView
    internal lateinit var countTextView: TextView
    /**
     * -1 means no progress yet, so the first event of a batch always writes the count text.
     */
    internal var currentIndex = -1

    /**
     * Created lazily on the first addTask, onDismiss or release.
     */
    private val fileDownload: FileDownload by lazy(LazyThreadSafetyMode.NONE) {
        FileDownload(DownloadProgressListener(this))
    }

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_downloader, null)
        progressBar = rootView.findViewById(R.id.progressBar)
        // this view id comes from the sdcamera module's resources
        progressTextView = rootView.findViewById(cn.rxt.jlcam.sdcamera.R.id.positionTextView)
        countTextView = rootView.findViewById(R.id.countTextView)
        currentIndex = -1
    }

    override fun onDismiss(di: DialogInterface) {
        fileDownload.cancel()
    }

    fun addTask(task: List<FileDownload.Task>) {
        // Start is published before tasks are queued. Progress texts show "-" until the first
        // progress event of this batch arrives.
        downloadEvent.value = AlbumViewModel.DownloadEvent.Start
        currentIndex = -1
        fileDownload.addTask(task)
        progressBar.progress = 0
        progressTextView.text = "-"
        countTextView.text = "-"
        dialog.show()
    }

    fun release() {
        fileDownload.release()
    }

}
