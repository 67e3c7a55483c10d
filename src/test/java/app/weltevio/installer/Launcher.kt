package app.weltevio.installer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import app.weltevio.standin.server.ServerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -ntp test -Dtest=Launcher`, not part of the test run): starts
 * the server and device stand-ins, opens MainActivity under Robolectric, pairs and connects as a user
 * would, and leaves a screenshot of the main screen in target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val server = ServerStandIn.start()
        try {
            Device().use { device ->
                rule.pairAndConnect(device)
                rule.runOnUiThread { rule.controller.showConnectSheet = false }
                rule.waitForIdle()
                // Drawing the window into a bitmap: captureToImage() times out under Robolectric.
                val view = (rule.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.absolutePath}")
            }
        } finally {
            server.close()
        }
    }
}
