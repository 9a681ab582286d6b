/*
 * Draws each bitmap into the current surface at the largest size that fits, centred on black. With
 * no surface set, frames are dropped.
 */
package m.mifan.mjpegplayer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.Surface

/** Draws frames into a surface, scaled to fit and centred. */
class Display {
    @Volatile
    private var surface: Surface? = null
    private val dst = Rect()

    fun setSurface(surface: Surface) {
        this.surface = surface
    }

    fun drawBitmap(bitmap: Bitmap) {
        // Read once so that a concurrent releaseSursace cannot clear the surface in the middle of
        // a frame.
        val s = surface ?: return
        val canvas = s.lockCanvas(null)
        try {
            // For example, 640x480 on a 1920x1080 canvas gives a scale of 2.25, a size of
            // 1440x1080 and a left edge at 240.
            val scale = minOf(canvas.width / bitmap.width.toFloat(), canvas.height / bitmap.height.toFloat())
            val w = (bitmap.width * scale).toInt()
            val h = (bitmap.height * scale).toInt()
            dst.set((canvas.width - w) / 2, (canvas.height - h) / 2, (canvas.width + w) / 2, (canvas.height + h) / 2)
            canvas.drawColor(Color.BLACK)
            canvas.drawBitmap(bitmap, null, dst, null)
        } finally {
            // Posted even if drawing throws, so the surface is never left locked.
            s.unlockCanvasAndPost(canvas)
        }
    }

    fun releaseSursace() {
        surface = null
    }
}
