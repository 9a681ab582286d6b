package com.renvofen.jlcam.camera.download

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads tasks one after another on a background thread; every event is reported on the main
 * thread.
 */
class FileDownload(private val event: Event) {

    class Task(val url: String, val file: File)

    interface Event {
        /** progress is 0..100; taskIndex counts from 1. */
        fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int)
        fun onTaskComplete(url: String, save: File)
        fun onAllTaskComplete(success: ArrayList<Task>, fail: ArrayList<Task>)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var cancelled = false

    fun addTask(tasks: List<Task>) {
        cancelled = false
        val batch = tasks.toList()
        executor.execute { runBatch(batch) }
    }

    /** Stops the running batch; its unfinished tasks end in the fail list. */
    fun cancel() {
        cancelled = true
    }

    /** No event is reported after this. */
    fun release() {
        cancelled = true
        executor.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }

    private fun runBatch(tasks: List<Task>) {
        val success = ArrayList<Task>()
        val fail = ArrayList<Task>()
        tasks.forEachIndexed { i, task ->
            if (!cancelled && download(task, i + 1, tasks.size)) {
                success.add(task)
                main.post { event.onTaskComplete(task.url, task.file) }
            } else {
                fail.add(task)
            }
        }
        main.post { event.onAllTaskComplete(success, fail) }
    }

    // Saves to a ".part" file first, so an unfinished download never looks downloaded.
    private fun download(task: Task, index: Int, count: Int): Boolean {
        val part = File(task.file.path + ".part")
        try {
            val conn = URL(task.url).openConnection() as HttpURLConnection
            try {
                // The camera answers a file it does not hold with a JSON error.
                if (conn.responseCode != HttpURLConnection.HTTP_OK || conn.contentType?.contains("json") == true) return false
                val total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(16 * 1024)
                        var done = 0L
                        var last = -1
                        while (true) {
                            if (cancelled) return false
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            val progress = if (total > 0) (done * 100 / total).toInt() else 0
                            if (progress != last) {
                                last = progress
                                main.post { event.onTaskProgress(task.url, progress, index, count) }
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            return part.renameTo(task.file)
        } catch (e: IOException) {
            return false
        } finally {
            part.delete()
        }
    }
}
