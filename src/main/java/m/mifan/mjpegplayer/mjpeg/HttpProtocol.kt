/*
 * Opens an HTTP connection with only a connect timeout and returns its response stream; on failure
 * it disconnects before rethrowing the original exception.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpProtocol {
    fun openInputStream(url: String, timeOut: Int): InputStream {
        var con: HttpURLConnection? = null
        try {
            con = URL(url).openConnection() as HttpURLConnection
            con.connectTimeout = timeOut;
            return con.getInputStream()
        } catch (e: Exception) {
            con?.disconnect()
            throw e
        }
    }
}
