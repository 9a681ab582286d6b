/*
 * Plays an MJPEG stream onto a SurfaceHolder's surface by decoding frames on one background thread
 * and passing each bitmap to a Display. Playback begins only after both start() has been called
 * and the surface exists; whichever happens second launches a DisplayRunnable. That runnable opens
 * the stream through the InStreamDelegate, reads frames in a loop and posts state and size
 * callbacks to the main thread. stop() and surface destruction clear the runnable's work flag,
 * which also releases its frame stream.
 */
package m.mifan.mjpegplayer.mjpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import m.mifan.mjpegplayer.Display

@Suppress("unused")
class MjpegPlayer(private val streamDelegate: InStreamDelegate = DefaultInStreamDelegate()) {
    /**
     * The worker posts its callbacks to the main looper, but start() delivers STATE_PLAY_READY on
     * the caller's own thread.
     */
    var event: Event? = null
    var dataSource: String? = null
    /**
     * Set by start() and cleared by stop(); workThread() queues a runnable only while it is true.
     */
    private var readyPlay = false
    var surfaceReady = false
        private set
    private var displayRunnable: DisplayRunnable? = null
    /**
     * With a single thread, a newly queued runnable waits until the previous run() has returned.
     */
    private val threadPool: ExecutorService = Executors.newSingleThreadExecutor()
    private val display = Display()
    /**
     * A null frame or one of at most 200 bytes counts as skipped, and any frame read within 100 ms
     * after the last skip is not drawn.
     */
    private val dropFrameSize = 200
    private val dropFrameMinDuration = 100
    private var surfaceHolder: SurfaceHolder? = null
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * STATE_PLAY_READY is sent before the surface check, so it fires even when playback must wait
     * for surfaceCreated.
     */
    @Synchronized
    fun start() {
        event?.onStateChange(STATE_PLAY_READY)
        readyPlay = true
        if (surfaceReady) {
            workThread(dataSource, surfaceHolder?.surface)
        }
    }

    /**
     * Does not wait for the worker, which notices the cleared flag at its next loop check.
     */
    @Synchronized
    fun stop() {
        readyPlay = false
        displayRunnable?.work = false
        log("=======player stop")
    }

    @Synchronized
    private fun stopBySurfaceDestroyed() {
        displayRunnable?.work = false
    }

    /**
     * Pending main-thread callbacks are dropped first; shutdownNow then interrupts the worker,
     * which can cut a retry sleep short.
     */
    fun release() {
        uiHandler.removeCallbacksAndMessages(null)
        stop()
        threadPool.shutdownNow()
    }

    private fun workThread(source: String?, surface: Surface?) {
        // surfaceCreated calls this only after start(), so dataSource must be set before start().
        if (source.isNullOrEmpty() || surface == null) {
            throw IllegalArgumentException("dataSource or surface is null or empty")
        }
        // Any earlier runnable is told to stop before the new one is queued behind it.
        displayRunnable?.work = false
        if (readyPlay) {
            displayRunnable = DisplayRunnable(source, surface)
            threadPool.execute(displayRunnable)
        }
    }

    /**
     * Removing before adding keeps the callback from being registered twice when the same holder
     * is set again.
     */
    fun setDisplay(holder: SurfaceHolder) {
        holder.removeCallback(callback)
        holder.addCallback(callback)
        surfaceHolder = holder
    }

    private val callback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            display.setSurface(holder.surface)
            surfaceReady = true
            // Covers the case where start() came before the surface existed.
            if (readyPlay) workThread(dataSource, holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        // Because stop() also clears readyPlay, a later surfaceCreated does not resume playback
        // until start() is called again.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            display.releaseSursace()
            stop()
            surfaceReady = false
        }
    }

    inner class DisplayRunnable(private val source: String, private val surface: Surface) :
        Runnable {
        @Volatile
        var work = true
            set(value) {
                field = value
                if (!value) {
                    inStream?.release()
                }
            }

        @Volatile
        var isRunning = false
            private set
        private var inStream: MjpegInputStream? = null
        override fun run() {
            log("================")
            var stream: InputStream? = null
            try {
                stream = streamDelegate.getStream(source)
            } catch (e1: Exception) {
                e1.printStackTrace()
                log("===========streamDelegate.getStream   e=${e1}")
                // Tests c from 15 down to 0, giving 16 retries 2 s apart, about 32 s in total.
                // stop() or release() ends the retries.
                var c = 15
                while (work && c-- >= 0) {
                    try {
                        Thread.sleep(2000)
                        stream = streamDelegate.getStream(source)
                        log("===========retry stream")
                        if (stream != null) {
                            break
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Posts STATE_PLAY_ERROR unless stopped while connecting.
            if (stream == null) {
                log("================ stream ==null")
                if (work) event?.let { uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) } }
                return
            }
            inStream = MjpegInputStream(BufferedInputStream(stream))
            var buffer: ByteArray? = null
            // Time of the last skipped frame; frames arriving too soon after it are not shown
            var t = 0L
            // Size and first-frame events are sent once per runnable, from the first bitmap that
            // decodes.
            var first = true

            isRunning = true
            var bitmap: Bitmap? = null
            while (work) {
                try {
                    buffer = inStream?.getFrame()
                } catch (e2: Exception) {
                    if (!work) {
                        e2.printStackTrace()
                    }
                    // A failed read ends playback; an error is posted below unless stopped.
                    break
                }
                // Example: a 150-byte frame is skipped and sets t, so a full frame read 40 ms
                // later is not drawn, while one read 120 ms later is.
                if (buffer == null || buffer.size <= dropFrameSize) {
                    log("================跳过帧  work=$work")
                    t = System.currentTimeMillis()
                    continue
                }
                if (System.currentTimeMillis() - t < dropFrameMinDuration) {
                    log("================放弃显示当前帧 work=$work")
                } else if (!work) {
                    break
                } else {
                    try {
                        // OutOfMemoryError ends the loop; other exceptions are logged and the loop
                        // goes on with whatever bitmap the variable already holds.
                        bitmap = BitmapFactory.decodeStream(BufferedInputStream(ByteArrayInputStream(buffer)))
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        log("=========================OutOfMemoryError")
                        break
                    } catch (e: Exception) {
                        e.printStackTrace()
                        log("================图片解析异常")
                    }
                    // A null result from BitmapFactory means the bytes did not decode, so the
                    // frame is dropped.
                    if (bitmap == null || bitmap.isRecycled) {
                        continue
                    }
                    if (first) {
                        first = false
                        // Width and height are copied to locals so the posted callback reports
                        // this frame's size.
                        val width = bitmap.width
                        val height = bitmap.height
                        event?.also {
                            uiHandler.post {
                                it.onSizeChange(width, height)
                                it.onStateChange(STATE_RENDERED_FIRST_FRAME)
                            }
                        }
                    }
                    try {
                        // Rechecking validity and the flag right before drawing skips the draw
                        // once the surface is gone or a stop has arrived; an exception from
                        // drawing ends playback.
                        if (surface.isValid && work) {
                            display.drawBitmap(bitmap)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        log("=========================surface.isValid")
                        break
                    }
                }
            }
            if (bitmap != null) bitmap.recycle()
            log("=========================end")
            isRunning = false
            inStream?.release()
            // Reaching here with work still true means the loop ended on a failure rather than a
            // stop, so STATE_PLAY_ERROR is posted after a 500 ms pause.
            if (work) {
                SystemClock.sleep(500)
                event?.let { uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) } }
            }
        }
    }

    private fun log(msg: String) {}

    companion object {
        /**
         * Values passed to Event.onStateChange: 1 comes from start(), while 3 and 4 come from the
         * worker thread.
         */
        const val STATE_PLAY_READY = 1
        const val STATE_PLAY_STOP = 2
        const val STATE_PLAY_ERROR = 3
        const val STATE_RENDERED_FIRST_FRAME = 4
    }

    /**
     * onSizeChange has an empty default, so implementers need only onStateChange.
     */
    interface Event {
        fun onStateChange(state: Int)
        fun onSizeChange(w: Int, h: Int) {}
    }
}
