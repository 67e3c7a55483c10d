/*
 * Runs the app under Robolectric with the HTTPS server that WithServer starts for the class. One
 * test drives the update dialog through to the installer intent. The other calls ReleaseUpdates
 * directly and expects a tampered payload, another version and a wrong digest each to fail with an
 * IOException.
 */
package app.weltevio.installer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.util.Base64

/** The start-up check offers v1.1.0; the dialog downloads, verifies and hands the APK to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SelfUpdateTest : WithServer() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun dialogDownloadsVerifiesAndStartsInstall() {
        val controller = rule.controller
        // The dialog appears only after the start-up check has accepted the v1.1.0 manifest, so
        // the test waits on the controller flag first.
        rule.await { controller.showUpdateModal }
        rule.onNodeWithText("发现新版本 v1.1.0").assertIsDisplayed()
        rule.onNodeWithText("立即下载并更新").performClick()
        val shadow = shadowOf(rule.activity)
        // peek leaves the intent queued, so the next line can still take it.
        rule.await { shadow.peekNextStartedActivity() != null }
        val install = shadow.nextStartedActivity
        assertEquals(Uri.parse("content://app.weltevio.installer.update/update.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(1f, controller.updateProgress)
        assertTrue(controller.updateVerifying)
        assertFalse(controller.showUpdateModal)
        // Reading the content URI back through the resolver shows that the provider serves the
        // cached update.apk byte for byte.
        val served = rule.activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(rule.activity.cacheDir.resolve("update.apk").readBytes(), served)
    }

    @Test
    fun refusesForgedManifestsAndWrongDigest() {
        // A lambda, so each verify call gets a fresh certificate stream.
        val cert = { rule.activity.resources.openRawResource(R.raw.update_certificate) }
        val envelope = JSONObject(URL(ReleaseUpdates.cdnLatestUrl()).readText()).getJSONObject("envelope")
        val manifest = ReleaseUpdates.verify(envelope.toString(), "v1.1.0", cert())
        val payload = Base64.getDecoder().decode(envelope.getString("payload"))
        // One changed byte keeps the envelope well formed but breaks its signature.
        payload[payload.size / 2]++
        val forged = JSONObject(envelope.toString()).put("payload", Base64.getEncoder().encodeToString(payload))
        refused("更新清单签名校验失败") { ReleaseUpdates.verify(forged.toString(), "v1.1.0", cert()) }
        // The genuine envelope is refused when checked against v1.2.0, so the version argument
        // takes part in the check.
        refused("不支持此更新清单") { ReleaseUpdates.verify(envelope.toString(), "v1.2.0", cert()) }
        // A declared digest the served bytes do not have: refused, and nothing is left behind.
        manifest.getJSONObject("android").put("sha256", "0".repeat(64))
        val dir = Files.createTempDirectory("update").toFile()
        refused("校验失败") { ReleaseUpdates.download(ReleaseUpdates.Update(manifest), dir, ApkDownloadListener(rule.controller)) }
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    private fun refused(text: String, block: () -> Unit) {
        val error = runCatching(block).exceptionOrNull()
        // Matches by substring, so "校验失败" would also accept the signature-failure message; the
        // assertion message shows what was thrown, or null.
        assertTrue("$error", error is IOException && error.message!!.contains(text))
    }
}
