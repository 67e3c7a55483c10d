/*
 * Hosts the Compose UI and connects the system document pickers to AppController. Each picker
 * launcher is registered when the activity is constructed. onCreate gives AppController callbacks
 * that launch those pickers. When a picker returns a non-null Uri, that Uri goes back to the
 * matching controller method. Lifecycle events and new intents are passed on to the controller,
 * which is disposed in onDestroy.
 */
package app.weltevio.installer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before initialize and setContent; the picker result callbacks read it
     * only after some launch has happened.
     */
    private lateinit var controller: AppController

    /**
     * Launchers are built as property initializers so they are registered before the activity
     * starts, as the result API requires. A cancelled pick yields null, which each callback
     * ignores.
     */
    private val pickLocalArchive = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            controller.installLocalArchiveUri(uri)
        }
    }

    private val pickWallpaperImage = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            controller.importWallpaperUri(uri)
        }
    }

    private val pickLobbyBgImage = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            controller.importLobbyBgMediaUri(uri, false)
        }
    }

    private val pickLobbyBgVideo = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            controller.importLobbyBgMediaUri(uri, true)
        }
    }

    private val pickCustomFontFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            controller.importCustomFontUri(uri)
        }
    }

    /**
     * CreateDocument takes the suggested file name passed to launch and returns the Uri the user
     * chose for the text/plain log.
     */
    private val exportLogFile = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        if (uri != null) {
            controller.writeDiagnosticLogToUri(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        AppController(this).also { appController ->
            appController.setOnPickLocalArchiveRequest {
                pickLocalArchive.launch(
                    arrayOf(
                        "application/zip",
                        "application/x-zip-compressed",
                        "application/octet-stream",
                        "*/*"
                    )
                )
            }
            appController.setOnPickWallpaperRequest {
                pickWallpaperImage.launch(arrayOf("image/*"))
            }
            appController.setOnPickLobbyBgImageRequest {
                pickLobbyBgImage.launch(arrayOf("image/*"))
            }
            appController.setOnPickLobbyBgVideoRequest {
                pickLobbyBgVideo.launch(arrayOf("video/*", "application/octet-stream", "*/*"))
            }
            appController.setOnPickCustomFontRequest {
                pickCustomFontFile.launch(
                    arrayOf(
                        "font/*",
                        "application/x-font-ttf",
                        "application/octet-stream",
                        "*/*"
                    )
                )
            }
            appController.setOnExportLogRequest { defaultName ->
                exportLogFile.launch(defaultName)
            }
            // Must be set before setContent and any picker result, which read the lateinit field
            // and would throw if it were unassigned.
            controller = appController
            appController.initialize(intent)
        }
        setContent {
            WelteVioMobileApp(controller)
        }
    }

    override fun onStart() {
        super.onStart()
        controller.onStart()
    }

    override fun onResume() {
        super.onResume()
        controller.onResume()
    }

    override fun onStop() {
        // The controller stops before the superclass does, the reverse of onStart, where it starts
        // after.
        controller.onStop()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent)
        controller.handleIntent(intent)
    }

    override fun onDestroy() {
        controller.dispose()
        super.onDestroy()
    }
}
