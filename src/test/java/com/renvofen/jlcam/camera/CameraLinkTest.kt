/*
 * Checks the camera link pieces against real local sockets and a CameraStub, on a paused main
 * looper that each test advances by hand. The first test feeds the lenient Gson converter a body
 * with bytes after the JSON. The event tests listen where CameraEventMessage connects, then write
 * messages one at a time with send() so that each callback runs before the next write. The last
 * test starts and stops battery polling and then lets time pass.
 */
package com.renvofen.jlcam.camera

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import camera.stub.CameraStub
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CameraLinkTest {

    @Test
    fun converterIgnoresTrailingBytes() {
        val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/").build()
        val converter = LenientGsonConverterFactory.create()
            .responseBodyConverter(CamResponse::class.java, emptyArray(), retrofit)
        // The body is a JSON object followed by two NUL characters and "ok", and the converter
        // must still yield the object.
        val response = converter.convert(ResponseBody.create(null, "{\"Result\":1,\"Error\":\"busy\"}\u0000\u0000ok")) as CamResponse
        // Only Result and Error are in the body, so errorMsgTrnId is expected as -1 and success as
        // false.
        assertEquals(listOf(1, "busy", -1, false), listOf(response.code, response.error, response.errorMsgTrnId, response.success))
    }

    /**
     * The registry is exposed so that tests can drive lifecycle events by hand.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle() = registry
    }

    /**
     * reuseAddress lets each test bind the same port again right away. soTimeout makes accept()
     * throw after 5 s instead of hanging when no connection arrives.
     */
    private fun eventServer() = ServerSocket().apply {
        reuseAddress = true
        soTimeout = 5000
        bind(InetSocketAddress(CameraApi.IP, 8222))
    }

    @Test
    fun eventMessageReportsEventsAndChanges() {
        val owner = Owner()
        val events = mutableListOf<Int>()
        eventServer().use { server ->
            CameraEventMessage(owner, object : CameraEventMessage.EventMessage {
                override fun onEventMessage(event: Int, data: Any?) {
                    events += event
                }
            }).connectTo()
            server.accept().use { socket ->
                // "not json" is dropped; "{oops" fails to parse and reports EVENT_NONE.
                listOf("{\"Event\":1}", "{\"Change\":1}", "{\"Change\":0}", "not json", "{oops").forEach { send(socket, it) }
            }
        }
        // The expected mapping is {"Event":1} to 1, {"Change":1} to 2 and {"Change":0} to 3, with
        // no entry for "not json".
        assertEquals(listOf(1, 2, 3, CameraEventMessage.EVENT_NONE), events)
    }

    @Test
    fun eventMessageClosesItsSocketWhenTheOwnerIsDestroyed() {
        val owner = Owner()
        // The owner moves to CREATED first so that the ON_DESTROY below follows a created state.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        eventServer().use { server ->
            CameraEventMessage(owner, null).connectTo()
            server.accept().use { socket ->
                socket.soTimeout = 3000
                owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                // A read of -1 means the peer closed its end. The 3 s timeout turns a missing
                // close into an exception that fails the test.
                assertEquals(-1, socket.getInputStream().read())
            }
        }
    }

    @Test
    fun batteryPollingEndsAtStopDuringARequest() {
        val camera = CameraStub.start("127.0.0.1")
        try {
            val levels = mutableListOf<Int>()
            // Levels are reported through the Main dispatcher, so they arrive only while the
            // looper is idled.
            val status = CameraBatteryStatus(CoroutineScope(Dispatchers.Main)) { levels += it }
            status.start()
            shadowOf(Looper.getMainLooper()).idle()
            // stop() comes right after the first idle, while the first battery request may still
            // be out.
            status.stop()
            // Each of the 100 rounds sleeps 10 ms of real time and runs 100 ms of looper time.
            // That lets an in-flight request finish and lets any delayed poll come due.
            repeat(100) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            assertEquals(emptyList<Int>(), levels)
        } finally {
            camera.stop()
        }
    }

    // One write per read: waits while the main looper delivers the callback.
    private fun send(socket: Socket, message: String) {
        socket.getOutputStream().write(message.toByteArray())
        // Each message waits 30 rounds of 10 ms, about 300 ms, so every callback runs separately.
        repeat(30) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
