package m.mifan.mjpegplayer.mjpeg

import java.io.BufferedInputStream
import java.io.EOFException

/**
 * Reads the JPEG frames of a multipart MJPEG stream by their SOI (FF D8) and EOI (FF D9) markers,
 * so part headers and boundaries are skipped whatever they hold.
 */
class MjpegInputStream(private val stream: BufferedInputStream) {
    private val frame = ByteArrayBuffer(64 * 1024)

    /**
     * The next whole JPEG. A part cut short (a new SOI before its EOI) is dropped. Throws when the
     * stream has ended, so the player stops, and once release() has closed the stream.
     */
    fun getFrame(): ByteArray? {
        var prev = -1
        var inFrame = false
        while (true) {
            val b = stream.read()
            if (b < 0) throw EOFException()
            if (prev == 0xFF && b == 0xD8) {
                // a new image starts here, dropping any unfinished one
                frame.reset()
                frame.write(0xFF)
                inFrame = true
            }
            if (inFrame) {
                frame.write(b)
                if (prev == 0xFF && b == 0xD9) return frame.toByteArray()
            }
            prev = b
        }
    }

    fun release() {
        try {
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
