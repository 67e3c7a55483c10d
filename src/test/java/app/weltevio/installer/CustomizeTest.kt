/*
 * Drives the Customize tab under Robolectric against a Device, checking both the controller's
 * customizeState and the customize.json and files written under the selected package's game files.
 * Each test begins with openCustomize, which pairs, connects, opens the tab and waits for loaded
 * card profiles with no customize operation running. Later steps call controller methods on the UI
 * thread and poll with rule.await until the expected state appears. Files written by uriOf live in
 * the temp directory, and stop closes the device and deletes that directory after each test.
 */
package app.weltevio.installer

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** The Customize tab reads and changes the device's customize state; fonts and lobby media are imported. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class CustomizeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val device = Device()
    /**
     * JUnit creates a new test instance per test method, so each test gets its own directory,
     * which stop removes.
     */
    private val tmp = Files.createTempDirectory("customize").toFile()

    @After fun stop() { device.close(); tmp.deleteRecursively() }

    /**
     * Evaluated on every call, so it follows the controller's current selectedPackage rather than
     * one captured when the test was built.
     */
    private fun customizeDir() = File(device.gameFiles(rule.controller.selectedPackage), "WelteVio/customize")
    /**
     * Reads the file fresh on each call, so assertions see what was last written to the device; it
     * throws if customize.json is not there.
     */
    private fun stored() = JSONObject(File(customizeDir(), "customize.json").readText())
    /**
     * Writes the bytes into the temp directory under the given name; the tests then expect the
     * imported item to carry that same file name.
     */
    private fun uriOf(name: String, bytes: ByteArray) = Uri.fromFile(File(tmp, name).apply { writeBytes(bytes) })

    private fun openCustomize() {
        rule.pairAndConnect(device)
        rule.onNodeWithContentDescription("自定义").performClick()
        // Waiting for the profile list alone is not enough: customizeBusy must also be false, so
        // the next operation does not start while the initial read is still running.
        rule.await { rule.controller.customizeState.cardProfiles.isNotEmpty() && !rule.controller.customizeBusy }
    }

    @Test
    fun tabListsProfilesAndPickingOneChangesTheDevice() {
        openCustomize()
        assertEquals(listOf("classic", "default", "night"), rule.controller.customizeState.cardProfiles)
        assertEquals(listOf("default", "quiet"), rule.controller.customizeState.audioProfiles)
        rule.onNodeWithText("night").performClick()
        // The click only starts the change, so the test polls until the controller reports the new
        // active profile before reading the file.
        rule.await { rule.controller.customizeState.activeCardProfile == "night" }
        // The choice is stored under tuning.activeCardProfile, so the device file and the
        // controller state must agree.
        assertEquals("night", stored().getJSONObject("tuning").getString("activeCardProfile"))
    }

    @Test
    fun fontImageAndVideoImportsReachTheDevice() {
        openCustomize()
        val c = rule.controller
        // Bytes 0 to 63 give the font distinct content, so the copy on the device can be compared
        // byte for byte.
        val font = ByteArray(64) { it.toByte() }
        rule.runOnUiThread { c.importCustomFontUri(uriOf("圆体.ttf", font)) }
        rule.await { c.customFonts.any { it.name == "圆体.ttf" } }
        rule.runOnUiThread { c.importCustomFontUri(uriOf("黑体.ttf", ByteArray(96))) }
        rule.await { c.customFonts.any { it.name == "黑体.ttf" } }
        assertTrue(font.contentEquals(File(customizeDir(), "fonts/圆体.ttf").readBytes()))
        // The family names drop the .ttf extension.
        assertEquals(listOf("圆体", "黑体"), c.fontFamilies)
        // Sizes are reported per file: 64 bytes for the first import and 96 for the second.
        assertEquals(listOf(64L, 96L), c.customFonts.map { it.sizeBytes })

        // A real 8x8 PNG is encoded, so the lobby importer receives decodable image data.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The false flag takes the image path; the video import below passes true.
        rule.runOnUiThread { c.importLobbyBgMediaUri(uriOf("大厅夜景.png", png), false) }
        rule.await { c.lobbyBgMedia.any { it.name == "大厅夜景.png" && it.kind == "image" } }
        // On screen: select the medium and switch the custom background on.
        rule.onNodeWithText("大厅背景 1").performClick()
        rule.onNodeWithText("大厅夜景.png").performClick()
        // Selecting by index depends on this switch being the first toggleable node on screen;
        // reordering the section breaks this line.
        rule.onAllNodes(isToggleable())[0].performClick() // 启用自定义大厅背景, the section's first switch
        // Both the switch and the selection are awaited before the file is read, because the
        // clicks only start the updates.
        rule.await { c.lobbyBgConfig.enabled && c.lobbyBgConfig.selectedFile == "大厅夜景.png" }
        val lobby = stored().getJSONObject("lobbyBg")
        assertEquals(true, lobby.getBoolean("enabled"))
        assertEquals("大厅夜景.png", lobby.getString("selectedFile"))

        // A video is packed to .xsvid from the frames the retriever gives.
        val video = uriOf("clip.mp4", ByteArray(32))
        // The shadow retriever is keyed by data source, so the source must be built from the same
        // URI the importer will open.
        val source = DataSource.toDataSource(rule.activity, video)
        // A duration of 1000 ms is what makes three frames span one second in the header check
        // below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        // The timestamps are i/18 s in microseconds: 0, 333333 and 666666. Only these three have
        // frames registered.
        for (i in listOf(0, 6, 12)) {
            ShadowMediaMetadataRetriever.addFrame(source, i * 1_000_000L / 18, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        }
        rule.runOnUiThread { c.importLobbyBgMediaUri(video, true) }
        rule.await { c.lobbyBgMedia.any { it.name == "clip.xsvid" && it.kind == "video" } }
        RandomAccessFile(File(customizeDir(), "lobby_bg/clip.xsvid"), "r").use { f ->
            val h = ByteArray(40 + 36).also { f.readFully(it) }
            val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
            // Magic "XSVD", version 1, 64x36, 3 frames over 1 s = 3000 milli-fps, 3 frames.
            assertEquals(listOf(0x44565358, 1, 64, 36, 3000, 3), (0 until 6).map { b.getInt(it * 4) })
            // The last frame's offset + length ends the file (no audio).
            assertEquals(f.length(), b.getLong(40 + 24) + b.getInt(40 + 32))
        }
    }

    @Test
    fun missingProfilesAndBadNamesAreRefused() {
        openCustomize()
        // Holding the clock keeps the snackbar from timing out and clearing snackbarMessage before
        // the asserts read it.
        rule.mainClock.autoAdvance = false
        val c = rule.controller
        // Switching to classic first gives a known active profile that the refused request must
        // leave untouched.
        rule.runOnUiThread { c.customizeOp("set_profile", mapOf("kind" to "card", "name" to "classic")) }
        rule.await { c.customizeState.activeCardProfile == "classic" && !c.customizeBusy }
        // ghost is not among the device's card profiles, so this request fails and sets a snackbar
        // message.
        rule.runOnUiThread { c.customizeOp("set_profile", mapOf("kind" to "card", "name" to "ghost")) }
        rule.await { !c.customizeBusy && c.snackbarMessage != null }
        assertTrue(c.snackbarMessage!!, c.snackbarMessage!!.contains("设备上没有该配置：ghost"))
        assertEquals("classic", c.customizeState.activeCardProfile)
        // The controller and customize.json both still hold classic, so the refused set_profile
        // changed nothing.
        assertEquals("classic", stored().getJSONObject("tuning").getString("activeCardProfile"))
        // A font must be .ttf/.otf; a medium not on the device cannot be selected.
        rule.runOnUiThread { c.clearSnackbar(); c.importCustomFontUri(uriOf("notes.txt", ByteArray(8))) }
        rule.await { !c.customizeBusy && c.snackbarMessage != null }
        assertTrue(c.snackbarMessage!!, c.snackbarMessage!!.contains("仅支持 .ttf / .otf"))
        rule.runOnUiThread { c.clearSnackbar(); c.customizeOp("set_lobby_bg", mapOf("selectedFile" to "gone.png")) }
        rule.await { !c.customizeBusy && c.snackbarMessage != null }
        assertTrue(c.snackbarMessage!!, c.snackbarMessage!!.contains("没有该背景素材"))
        // The refused font leaves neither a list entry nor a file in the fonts folder.
        assertTrue(c.customFonts.isEmpty() && !File(customizeDir(), "fonts/notes.txt").exists())
        // selectedFile is still the empty string, because this test never selected a medium.
        assertEquals("", stored().getJSONObject("lobbyBg").getString("selectedFile"))
    }
}
