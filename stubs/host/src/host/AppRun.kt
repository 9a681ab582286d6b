// stubs/run-app's runner: the app on the phone (Phone), step by step. Its name keeps it out of `mvn test`.
package host

import camera.stub.CameraStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val camera = if (System.getProperty("run.noCamera") == null) CameraStub.start("127.0.0.1") else null
        try {
            val phone = Phone(onCameraWifi = System.getProperty("run.noWifi") == null).launch()
            println("\n" + phone.screen())
            for (step in File(System.getProperty("run.steps")).readLines().filter { it.isNotEmpty() }.map { it.split('\t') }) {
                println("> " + step.joinToString(" "))
                when (step[0]) {
                    "tap" -> phone.tap(step[1])
                    "type" -> phone.type(step[1], step[2])
                    "back" -> phone.back()
                    "wait" -> phone.waitMs(step[1].toLong())
                    "shot" -> phone.shot(step[1])
                }
                println(phone.screen())
            }
        } finally {
            camera?.stop()
        }
    }
}
