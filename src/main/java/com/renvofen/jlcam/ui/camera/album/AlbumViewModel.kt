/*
 * Keeps one LiveData list per page id, created on first request so that observers can subscribe
 * before load fills it. The actions work on items flagged select. Downloads do not run here:
 * onDownloadAction publishes tasks in downloadTasks for the screen, which reports its successes
 * back through onDownloaded. Coroutines run on the main thread and stop in onCleared.
 */
package com.renvofen.jlcam.ui.camera.album

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CamResponse
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.ex.toast
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shared by the album screen and the preview: the camera's files per page id, and the download,
 * delete and print actions on the selected items of a page.
 */
class AlbumViewModel : ViewModel() {

    /**
     * The album screen acts only on Complete, passing its successes to onDownloaded.
     */
    sealed class DownloadEvent {
        object Start : DownloadEvent()
        class Complete(val success: List<FileDownload.Task>, val fail: List<FileDownload.Task>) : DownloadEvent()
    }

    // Failures are shown as a toast.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e ->
        AppContext.get().toast(e.message ?: e.toString())
    })
    private val pages = mutableMapOf<Int, MutableLiveData<List<AlbumItem>>>()

    /** Tasks for the screen's Downloader. */
    val downloadTasks = MutableLiveData<List<FileDownload.Task>>()

    fun page(pid: Int): LiveData<List<AlbumItem>> = pages.getOrPut(pid) { MutableLiveData() }

    /**
     * Empty when the page was never loaded.
     */
    private fun items(pid: Int) = page(pid).value ?: emptyList()

    fun load(pid: Int) = scope.launch {
        val dir = MediaStorage.getDir(AppContext.get())
        val files = CameraApi.instance.getMediaFiles(pid, "all").await().files
        files.forEach {
            it.coverUrl = CameraApi.getThumbUrl(it.fid)
            it.fileUrl = CameraApi.getDownloadUrl(it.fid)
            it.downloaded = File(dir, it.fileName).exists()
        }
        // Posted after every item is filled, so observers never see half-prepared items.
        pages.getOrPut(pid) { MutableLiveData() }.value = files
    }

    fun onDownloadAction(pid: Int) {
        val dir = MediaStorage.getDir(AppContext.get())
        val selected = items(pid).filter { it.select }
        // Selection is cleared on the items in place, without posting a new LiveData value.
        selected.forEach { it.select = false }
        if (selected.isNotEmpty()) {
            downloadTasks.value = selected.map { FileDownload.Task(it.fileUrl, File(dir, it.fileName)) }
        }
    }

    /** Marks the items of every page whose download succeeded. */
    fun onDownloaded(success: List<FileDownload.Task>) {
        val urls = success.map { it.url }.toSet()
        pages.values.forEach { page ->
            page.value?.forEach { if (it.fileUrl in urls) it.downloaded = true }
            // Reassigning the same list makes LiveData notify observers of the in-place changes.
            page.value = page.value
        }
    }

    /** Deletes the selected items of page pid (all of them when all is true); block runs once they are gone. */
    fun onDeleteAction(pid: Int, all: Boolean, block: (Boolean) -> Unit) = scope.launch {
        val selected = items(pid).filter { all || it.select }
        selected.forEach { it.select = false }
        // Deletes one file at a time on the IO dispatcher; each failure is toasted with the
        // camera's error or the HTTP code, such as HTTP 404 when no body was parsed. An exception
        // from execute ends the whole action through the scope's handler.
        val gone = selected.filter {
            val call = withContext(Dispatchers.IO) { CameraApi.instance.deleteFile(it.fid).execute() }
            val response = call.body()
            if (response?.success != true) AppContext.get().toast(response?.error ?: "HTTP ${call.code()}")
            response?.success == true
        }
        pages[pid]?.value = items(pid) - gone
        // block(true) runs only when at least one file was selected and all of them were deleted;
        // otherwise block is not called.
        if (gone.isNotEmpty() && gone.size == selected.size) block(true)
    }

    fun imagePrint(fid: String, block: (CamResponse) -> Unit) {
        scope.launch {
            val response = try {
                CameraApi.instance.imagePrint(fid).await()
            } catch (e: Exception) {
                // A thrown error becomes a CamResponse with code -1, so block receives a response
                // instead of the scope showing a toast.
                CamResponse().apply { code = -1; error = e.message ?: e.toString() }
            }
            block(response)
        }
    }

    override fun onCleared() {
        scope.cancel()
    }
}
