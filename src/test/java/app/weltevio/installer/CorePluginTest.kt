package app.weltevio.installer

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.weltevio.standin.device.GameInstallFixture
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The core plugin card downloads and installs the runtime, restores vanilla, and keeps to its rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class CorePluginTest : WithServer() {
    companion object {
        private const val PKG = "com.example.astralgame"
        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val device = Device()
    private val bundle get() = File(device.gameFiles(PKG), GameInstallFixture.bundleRelativePath("1.8.2"))
    private val core = GameInstallFixture.coreBundle(GameInstallFixture.CORE_VERSION)

    @After fun stop() = device.close()

    private fun connect(): AppController {
        rule.await { !rule.controller.updateChecking }
        rule.runOnUiThread { rule.controller.showUpdateModal = false }
        rule.pairAndConnect(device)
        return rule.controller
    }

    private fun AppController.state() = channels.first { it.packageName == PKG }.installState

    @Test
    fun downloadsInstallsAndRestores() {
        val c = connect()
        assertEquals("vanilla", c.state())
        rule.onAllNodesWithText("安装官方插件 Mod")[0].performClick()
        // Main-looper tasks one by one, so each progress update posted by the download is seen.
        val looper = shadowOf(Looper.getMainLooper())
        val seen = ArrayList<Long>()
        val end = System.currentTimeMillis() + 60_000
        while (c.busy || c.state() != "installed") {
            assertTrue("install timed out: ${c.coreResultText}", System.currentTimeMillis() < end)
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            c.runtimeProgress.takeIf { it.active }?.let { seen += it.received }
        }
        assertTrue("progress $seen", seen.first() == 0L && seen.max() == core.size.toLong())
        assertArrayEquals(core, File(c.payloadCacheDir, sha(core) + ".bin").readBytes())
        assertArrayEquals(core, bundle.readBytes())
        rule.onAllNodesWithText("还原原版")[0].performClick()
        rule.await { !c.busy && c.state() == "vanilla" }
        assertArrayEquals(GameInstallFixture.vanillaBundle("1.8.2"), bundle.readBytes())
    }

    @Test
    fun sameLocationConflictIsArchivedWhenConfirmed() {
        val c = connect()
        val other = GameInstallFixture.coreBundle("other-plugin")
        bundle.writeBytes(other)
        rule.runOnUiThread { c.performInstall(PKG, null, false) }
        rule.await { !c.busy && c.conflictPrompt != null }
        assertEquals(ConflictPrompt(PKG, sha(other), "同定位覆盖插件 / MOD"), c.conflictPrompt)
        assertArrayEquals(other, bundle.readBytes())
        rule.onNodeWithText("覆盖安装").performClick()
        rule.await { !c.busy && c.state() == "installed" }
        assertArrayEquals(core, bundle.readBytes())
        val archived = File(device.root, "data/local/tmp/weltevio-phone/$PKG/conflicts/${sha(other)}/before.__data")
        assertArrayEquals(other, archived.readBytes())
    }

    @Test
    fun runningGameIsRefusedAndOlderCoreIsUpgraded() {
        val c = connect()
        val running = File(device.root, "device/running/$PKG").apply { parentFile.mkdirs(); writeText("4242") }
        rule.runOnUiThread { c.performInstall(PKG, null, false) }
        rule.await { !c.busy && c.coreResultText.isNotEmpty() }
        assertTrue(c.coreResultText, c.coreResultText.contains("游戏仍在运行"))
        assertArrayEquals(GameInstallFixture.vanillaBundle("1.8.2"), bundle.readBytes())
        running.delete()
        bundle.writeBytes(GameInstallFixture.coreBundle(GameInstallFixture.OLDER_CORE_VERSIONS[0]))
        rule.runOnUiThread { c.scanChannels() }
        rule.await { !c.busy && c.state() == "upgrade" }
        rule.onNodeWithText("更新核心插件").performClick()
        rule.await { !c.busy && c.state() == "installed" }
        assertArrayEquals(core, bundle.readBytes())
    }
}
