/*
 * Listens on TCP port 8222 at CameraApi.IP for JSON event messages and passes each one to a
 * listener on the main thread as an integer event code. connectTo launches connect on an IO scope
 * tied to the lifecycle owner. connect reads chunks until the stream ends or the owner is
 * released, hands each chunk to process, and finally calls clean. The working and socket fields
 * are shared between the reading coroutine and onRelease.
 */
package com.renvofen.jlcam.camera

import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.MLog

/**
 * 摄像头事件消息
 */
class CameraEventMessage(owner: LifecycleOwner, private var eventMessage: EventMessage?) : LiveCoroutineScope(owner) {
    /**
     * Checked before each read; both onRelease and end of stream clear it.
     */
    @Volatile
    private var working: Boolean = true
    @Volatile
    private var socket: Socket? = null
    private var inStream: InputStream? = null

    override fun onRelease() {
        super.onRelease()
        working = false
        // Closing the socket ends a blocking read at once; clean() then drops the listener.
        socket?.close()
    }

    override fun getScope(): CoroutineScope {
        return CoroutineScope(Dispatchers.IO + job + errorHandler)
    }

    suspend fun connect() {
        MLog.d("CameraEventMessage:connect")
        try {
            val soc = Socket()
            // keep the socket so clean() can close it on every exit path
            socket = soc
            // Uses a 5000 ms connect timeout; a timeout or refusal goes to the catch block and
            // then to clean.
            soc.connect(InetSocketAddress(CameraApi.IP, 8222), 5000)
            val inStream = soc.getInputStream()
            this.inStream = inStream
            // Each read returns at most 500 bytes, and process handles each read as one whole
            // message.
            val buf = ByteArray(500)
            var num: Int
            MLog.d("CameraEventMessage:rev...")
            //read json
            while (working) {
                num = inStream.read(buf)
                // read returns -1 once the camera closes its end of the connection.
                if (num == -1) {
                    working = false
                    MLog.d("CameraEventMessage:break")
                    break
                }
                process(buf, num)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MLog.d("CameraEventMessage:Exception")
        } finally {
            MLog.d("CameraEventMessage:clean")
            clean()
        }
    }

    private suspend fun process(buf: ByteArray, num: Int) {
        if (buf.isNotEmpty()) {
            // A chunk that does not start with '{' is dropped and sends no event.
            if (buf[0] != '{'.toByte()) return
        }
        var event = EVENT_NONE
        try {
            val str = String(buf, 0, num)
            MLog.d("CameraEventMessage:$str")
            val obj = JSONObject(str)
            // "Change" wins over "Event": a value of 1 gives EVENT_NIGHTMODE_OPEN (2) and any
            // other value gives EVENT_NIGHTMODE_CLOSE (3); without "Change", a missing "Event"
            // gives 0 from optInt.
            if (obj.has("Change")) {
                val change = obj.optInt("Change")
                if (change == 1) event = EVENT_NIGHTMODE_OPEN
                else event = EVENT_NIGHTMODE_CLOSE
            } else {
                event = obj.optInt("Event")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A parse failure still reaches the listener, as EVENT_NONE.
            event = EVENT_NONE
        }
        MLog.d("CameraEventMessage:process:$event")
        withContext(Dispatchers.Main) {
            MLog.d("CameraEventMessage:withContext:${eventMessage}")
            // After clean has set eventMessage to null, this call does nothing.
            eventMessage?.onEventMessage(event, null)
        }
    }

    private fun clean() {
        try {
            // The listener is cleared first, so no callback follows; an exception from a later
            // close skips the remaining steps.
            this.eventMessage = null
            inStream?.close()
            socket?.shutdownInput()
            socket?.close()
            inStream = null
            socket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    companion object {
        const val EVENT_NONE = -1
        const val EVENT_REC_STOP = 1
        const val EVENT_NIGHTMODE_OPEN = 2
        const val EVENT_NIGHTMODE_CLOSE = 3
    }

    interface EventMessage {
        fun onEventMessage(event: Int, data: Any?)
    }

    fun connectTo(){
        // Each call builds a new scope, but all of them share the same job and error handler.
        getScope().launch {
            connect()
        }
    }
}
