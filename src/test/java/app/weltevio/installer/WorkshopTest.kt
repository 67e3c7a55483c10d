/*
 * Checks the Workshop feature end to end against the HTTPS server and a local device reached over
 * adb, then tests the download guard and the list and detail parsers with hand-written JSON. The
 * first test pairs, connects, filters the list in the UI and installs one mod while sampling each
 * progress stage. The second needs neither UI nor device.
 */
package app.weltevio.installer

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The Workshop tab lists the portal's mods, filters them, and downloads, checks and installs one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class WorkshopTest : WithServer() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsFiltersAndInstallsAWorkshopMod() {
        val c = rule.controller
        Device().use { device ->
            rule.pairAndConnect(device)
            // If the start-up check opened the update dialog, it is closed before the tabs are
            // used, since it would otherwise cover them.
            rule.await { !c.updateChecking }
            rule.runOnUiThread { c.showUpdateModal = false }
            rule.onNodeWithContentDescription("工坊").performClick()
            rule.await { !c.workshopLoading && c.workshopMods.isNotEmpty() }
            // lobby-night lists two versions, so it comes from its detail, with the phone version.
            assertEquals(listOf("starlight-cards", "lobby-night", "pc-reshade", "fast-loading"), c.workshopMods.map { it.id })
            assertEquals("1.1.0", c.workshopMods[1].version)
            // 仅 PC narrows the list so that the PC mod shows and the phone mod is hidden; 全部 lifts
            // the filter before the search.
            rule.onNodeWithText("仅 PC").performClick()
            rule.onNodeWithText("画面增强预设").assertIsDisplayed()
            rule.onNodeWithText("星光卡面").assertDoesNotExist()
            rule.onNodeWithText("全部").performClick()
            // The search box must be the only node with a set-text action, because onNode needs
            // exactly one match.
            rule.onNode(hasSetTextAction()).performTextInput("夜色")
            rule.onNodeWithText("星光卡面").assertDoesNotExist()
            rule.onNodeWithText("夜色大厅").assertIsDisplayed()
            rule.onNodeWithText("下载并安装").assertIsDisplayed()

            // The install button's call; main-thread tasks run one by one to see each progress state.
            val mod = c.workshopMods[1]
            val stages = mutableListOf<String>()
            // await would idle the whole queue at once and skip the progress states posted in
            // between. So tasks run one at a time, with modProgress sampled after each, and the
            // short sleep gives background work time to post when the queue is empty.
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + 60_000
            c.installWorkshopMod(mod)
            while (c.modTaskBusy || c.busy) {
                assertTrue("install timed out", System.currentTimeMillis() < end)
                if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
                c.modProgress.takeIf { it.modId == mod.id }?.let { stages += it.stage }
            }
            assertTrue(stages.toString(), stages.any { it.contains("下载并校验完成") })
            // The verified download is cached as its hash plus ".bin" in payloadCacheDir.
            assertTrue(File(c.payloadCacheDir, mod.sha256 + ".bin").isFile)
            assertEquals(mod.sha256, c.installedMods.single { it.id == mod.id }.sha256)
            // Device keeps the phone's sdcard inside its temp folder, so the installed file can be
            // checked on disk.
            val installed = File(device.gameFiles("com.example.astralgame"), "WelteVio/mods/lobby-night/textures/lobby_bg.png")
            assertTrue(installed.isFile)
            rule.onNodeWithText("重装").assertIsDisplayed()
        }
    }

    @Test
    fun downloadsOnlyOfficialFilesMatchingTheirHash() {
        val dir = Files.createTempDirectory("payload").toFile()
        val zero = "0".repeat(64)
        for (url in listOf("https://github.com/api/workshop/mods/a/download", "http://downloads.example/api/workshop/mods/a/download")) {
            // A foreign HTTPS host is refused before anything is written, and so is plain HTTP on
            // the official host.
            assertThrows(url, SecurityException::class.java) { PayloadDownloadManager.ensureDownloaded(dir, url, zero, 0, "a", null) }
        }
        // A download whose bytes do not match the listed hash is dropped, not cached.
        assertThrows(SecurityException::class.java) {
            // This URL passes the host and scheme check, so the SecurityException here comes from
            // the hash comparison.
            PayloadDownloadManager.ensureDownloaded(dir, "https://downloads.example/api/workshop/mods/starlight-cards/download", zero, 0, "a", null)
        }
        assertEquals(0, dir.listFiles()!!.size)

        // Only list rows with an official URL, a hash and a size are installable; other phone rows need their detail.
        val ok = """"installKind":"modimg","platforms":["ANDROID_CN"],"sha256":"${"A".repeat(64)}","sizeBytes":5"""
        val list = """{"items":[{"id":"a",$ok,"downloadUrl":"https://github.com/api/workshop/mods/a/download"},
            {"id":"b",$ok,"downloadUrl":"/api/workshop/mods/b/download"},{"id":"c","installKind":"pc","platforms":["PC"]},
            {"id":"../d",$ok,"downloadUrl":"/api/workshop/mods/d/download"}]}"""
        val candidates = mutableListOf<String>()
        // candidates collects a, a phone row whose off-host URL keeps it from being installable as
        // listed. c, a PC-only row, is kept but marked not installable, and ../d is dropped
        // outright.
        val live = AndroidWorkshopClient.parseAllLiveModsFromList(list, candidates)
        assertEquals(listOf("b" to true, "c" to false), live.map { it.id to it.androidInstallable })
        assertEquals("https://downloads.example/api/workshop/mods/b/download", live[0].downloadUrl)
        // The upper-case hash from the list is stored lower-cased.
        assertEquals("a".repeat(64), live[0].sha256)
        assertEquals(listOf("a"), candidates)
        // The phone version chosen in a detail decides alone: on another host, nothing is installable.
        val detail = """{"item":{"id":"e","versions":[{"platforms":["ANDROID_CN"],"downloadUrl":"https://github.com/api/workshop/mods/e/download",
            "sha256":"$zero","sizeBytes":5},{"installKind":"modimg","downloadUrl":"/api/workshop/mods/e/download","sha256":"$zero","sizeBytes":5}]}}"""
        assertNull(AndroidWorkshopClient.parseAndroidVersionFromDetail(detail))
    }
}
