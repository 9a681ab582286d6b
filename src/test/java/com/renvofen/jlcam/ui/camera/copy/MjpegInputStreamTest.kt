/*
 * Builds a multipart MJPEG stream with headers and boundaries around three parts and reads it with
 * MjpegInputStream. The first and third frames come back whole, and the cut middle part is
 * dropped. Reading after the end, and after release(), must throw an IOException.
 */
package com.renvofen.jlcam.ui.camera.copy

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import m.mifan.mjpegplayer.mjpeg.MjpegInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class MjpegInputStreamTest {
    private fun jpeg(vararg b: Int) = b.map { it.toByte() }.toByteArray()

    @Test
    fun framesOfAMultipartStreamSkippingABrokenPart() {
        // FF 00 is not a marker, so it stays inside the frame.
        val whole1 = jpeg(0xFF, 0xD8, 1, 2, 0xFF, 0x00, 0xFF, 0xD9)
        // This part has no FF D9, so the SOI of whole2 resets it.
        val cut = jpeg(0xFF, 0xD8, 3, 4, 5)
        val whole2 = jpeg(0xFF, 0xD8, 6, 0xFF, 0xD9)
        val out = ByteArrayOutputStream()
        for (part in listOf(whole1, cut, whole2)) {
            // Content-Length is written but not used by the reader.
            out.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${part.size}\r\n\r\n".toByteArray())
            out.write(part)
            out.write("\r\n".toByteArray())
        }
        val stream = MjpegInputStream(BufferedInputStream(out.toByteArray().inputStream()))
        assertArrayEquals(whole1, stream.getFrame())
        assertArrayEquals(whole2, stream.getFrame())
        // The first round reads past the end, which gives EOFException. The second reads a stream
        // that release() has closed, and release() is then called a second time.
        for (end in listOf("ended", "released")) {
            try {
                stream.getFrame()
                throw AssertionError("a stream $end gave a frame")
            } catch (expected: IOException) {
            }
            stream.release()
        }
    }
}
