/*
 * Exercises the Mods tab against a Device. It covers installing a local zip archive as a mod,
 * uninstalling it, toggling an official module and cleaning legacy modules. It also checks that
 * archives whose entries or id point outside the mods folder are refused. Each action starts from
 * the UI or on the UI thread, then idle waits for all three controller busy flags to clear before
 * the test reads the controller's lists and the WelteVio folder directly. c and welte are getters,
 * so every read sees the current controller and the folder of the com.example.astralgame package.
 */
package app.weltevio.installer

import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The Mods tab reads and changes the channel's mods and official modules on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ModsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val device = Device()
    private val c get() = rule.controller
    private val welte get() = File(device.gameFiles("com.example.astralgame"), "WelteVio")

    @After fun stop() = device.close()

    /**
     * Waits until none of the three busy flags is set, so the next step never starts while any of
     * them is still true.
     */
    private fun idle() = rule.await { !c.busy && !c.modTaskBusy && !c.batchModsBusy }

    /** A local .zip as the picker would hand it over. */
    private fun archive(vararg entries: Pair<String, String>): Uri {
        val file = File.createTempFile("mod", ".zip")
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
        }
        // A file: URI plays the part of what a document picker returns; the controller reads the
        // zip through it.
        return Uri.fromFile(file)
    }

    /**
     * Reads the enabled flag from modules/<id>/module.json, the file that the toggle changes on
     * the device.
     */
    private fun moduleEnabled(id: String) =
        JSONObject(File(welte, "modules/$id/module.json").readText()).getBoolean("enabled")

    @Test
    fun installsUninstallsTogglesAndCleansOnTheDevice() {
        rule.pairAndConnect(device)
        rule.onNodeWithContentDescription("模组").performClick()
        idle()
        // The initial state read from the device has two modules on and two off.
        assertEquals(mapOf("card-points" to true, "free-camera" to false, "hand-monitor" to true, "quick-thanks" to false),
            c.officialModuleStates)
        // Both legacy ids are also official module ids, and the banner below shows their count.
        assertEquals(listOf("card-points", "quick-thanks"), c.legacyModuleIds.sorted())
        rule.onNodeWithText("检测到 2 个旧版残留功能模块", substring = true).assertIsDisplayed()

        // The manifest declares three files, and missing.png is not in the archive.
        val meta = """{"id":"night-cards","name":"夜色卡面","version":"1.2.0","installKind":"modimg",
            "files":["a.png","sub/b.png","missing.png"]}"""
        rule.runOnUiThread { c.installLocalArchiveUri(archive("mod.json" to meta, "a.png" to "A", "sub/b.png" to "B")) }
        idle()
        val mod = c.installedMods.single()
        assertEquals(listOf("night-cards", "夜色卡面", "1.2.0"), listOf(mod.id, mod.name, mod.version))
        // declaredCount is the length of the files list (3), and presentCount counts the files
        // actually written (2); the screen shows these as 文件 2/3.
        assertEquals(3 to 2, mod.declaredCount to mod.presentCount)
        // Nested entry paths keep their subfolder under mods/<id>.
        assertEquals("B", File(welte, "mods/night-cards/sub/b.png").readText())
        rule.onNodeWithText("贴图包 (modimg) · v1.2.0 · 文件 2/3").assertIsDisplayed()

        // Only one mod is installed, so the single 卸载 button belongs to it.
        rule.onNodeWithText("卸载").performClick()
        idle()
        assertFalse(File(welte, "mods/night-cards").exists())
        assertTrue(c.installedMods.isEmpty())

        // The module is toggled on and then off, so both directions are checked against
        // module.json.
        rule.runOnUiThread { c.setOfficialModuleEnabled("free-camera", true) }
        idle()
        assertTrue(moduleEnabled("free-camera"))
        rule.runOnUiThread { c.setOfficialModuleEnabled("free-camera", false) }
        idle()
        assertFalse(moduleEnabled("free-camera"))
        assertEquals(false, c.officialModuleStates["free-camera"])

        rule.onNodeWithText("全部清理").performClick()
        idle()
        // Cleaning removes the legacy folders card-points and quick-thanks and keeps the other
        // two.
        assertEquals(listOf("free-camera", "hand-monitor"), File(welte, "modules").list()!!.sorted())
        assertTrue(c.legacyModuleIds.isEmpty())
    }

    @Test
    fun refusesArchivesThatWouldWriteOutsideTheModFolder() {
        // Holding the clock keeps each refusal snackbar set until its assert reads it.
        rule.mainClock.autoAdvance = false
        rule.pairAndConnect(device)
        // An entry climbing out of the mod folder, after a regular one.
        rule.runOnUiThread {
            c.installLocalArchiveUri(archive("mod.json" to """{"id":"evil","files":[]}""", "ok.png" to "x", "../../escape.txt" to "x"))
        }
        idle()
        assertTrue(c.snackbarMessage!!, c.snackbarMessage!!.contains("越界路径"))
        // ../../escape.txt from mods/evil would resolve to WelteVio/escape.txt.
        assertFalse(File(welte, "escape.txt").exists())
        // An id naming a folder outside the mods folder.
        rule.runOnUiThread { c.installLocalArchiveUri(archive("mod.json" to """{"id":"../outside","files":[]}""")) }
        idle()
        assertTrue(c.snackbarMessage!!, c.snackbarMessage!!.contains("模组标识无效"))
        assertFalse(File(welte, "outside").exists())
        // The mods folder is empty, so even ok.png, which comes before the bad entry, was not left
        // behind.
        assertEquals(emptyList<String>(), File(welte, "mods").list()?.toList() ?: emptyList<String>())
        assertTrue(c.installedMods.isEmpty())
    }
}
