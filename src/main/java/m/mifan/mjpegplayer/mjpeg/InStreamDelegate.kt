/*
 * Lets a caller supply the InputStream to be read for a given URL.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.InputStream

interface InStreamDelegate {
    fun getStream(url: String): InputStream
}
