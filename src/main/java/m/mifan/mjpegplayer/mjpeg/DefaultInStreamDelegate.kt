/*
 * Supplies player streams over HTTP with a 5000 ms connect timeout.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.InputStream

class DefaultInStreamDelegate : InStreamDelegate {
    override fun getStream(url: String): InputStream = HttpProtocol().openInputStream(url, 5000)
}
