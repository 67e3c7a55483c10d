package app.weltevio.installer

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import android.os.Looper
import app.weltevio.standin.device.DeviceStandIn
import app.weltevio.standin.server.ServerStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** The controller MainActivity created (the activity keeps it in a private field). */
val AndroidComposeTestRule<*, MainActivity>.controller: AppController
    get() = MainActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
        .get(activity) as AppController

/** Idles the main looper until [condition] holds; controller work posts its results there. */
fun AndroidComposeTestRule<*, MainActivity>.await(timeoutMs: Long = 60_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

/** A device stand-in on free ports, with its own folder as the phone's storage. */
class Device : AutoCloseable {
    val root: File = Files.createTempDirectory("weltevio-device").toFile()
    val standIn: DeviceStandIn = DeviceStandIn.start(root, 0, 0)
    fun gameFiles(packageName: String) = File(root, "sdcard/Android/data/$packageName/files")
    override fun close() = standIn.close()
}

/** Pairs with the device stand-in's code and connects, as a user does in the connect sheet. */
fun AndroidComposeTestRule<*, MainActivity>.pairAndConnect(device: Device) {
    val controller = controller
    runOnUiThread {
        controller.pairingPortInput = device.standIn.pairPort().toString()
        controller.pairingCodeInput = device.standIn.pairingCode()
        controller.connectionPortInput = device.standIn.adbPort().toString()
        controller.pairAndConnectLocalAdb()
    }
    await { controller.adbConnected && controller.channels.isNotEmpty() && !controller.busy }
}

/** Test classes extending this get the HTTPS server stand-in, started and stopped once per class. */
abstract class WithServer {
    companion object {
        private lateinit var server: ServerStandIn
        @BeforeClass @JvmStatic fun startServer() { server = ServerStandIn.start() }
        @AfterClass @JvmStatic fun stopServer() = server.close()
    }
}
