/*
 * Checks QQ login links and the QQ hand-off under Robolectric. A qq-login link carrying a key
 * after # binds an assistant session. Malformed links are refused without spending the key, and a
 * spent key is refused later. issueKey gets a fresh key by a POST, open delivers a link through
 * onNewIntent and returns the snackbar text set during that call, and dismissUpdate clears the
 * update modal before any UI step. The hand-off test also pairs with a Device and checks
 * handoff.json and the intent started for QQ.
 */
package app.weltevio.installer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import app.weltevio.installer.ui.SessionType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** QQ login links bind an assistant session; the QQ hand-off dialog passes it to the game. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class QqLoginTest : WithServer() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A key as the QQ bot hands it out (the server stand-in's issuing endpoint). */
    private fun issueKey(name: String, type: String): String {
        val c = URL("https://downloads.example/api/platform/assistant-keys").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The JSON body carries name and type; the key field of the response is what a link
        // carries after #.
        c.outputStream.use { it.write(JSONObject().put("name", name).put("type", type).toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).getString("key")
    }

    /** Delivers the link as Android does for an open activity; returns the message it set at once. */
    private fun open(link: String): String? {
        var shown: String? = null
        rule.activityRule.scenario.onActivity {
            val launch = it.intent
            // callActivityOnNewIntent runs onNewIntent synchronously, so the snackbar read next
            // shows what the link handling set before returning.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            shown = rule.controller.snackbarMessage
            // ActivityScenario follows the activity by its launch intent; onNewIntent's setIntent would hide it.
            it.intent = launch
        }
        return shown
    }

    private fun dismissUpdate() {
        rule.await { !rule.controller.updateChecking }
        rule.runOnUiThread { rule.controller.showUpdateModal = false }
    }

    @Test
    fun linkBindsOnceAndMalformedLinksBindNothing() {
        dismissUpdate()
        val key = issueKey("alice", "LuckyFish")
        val linkError = "登录链接不完整，请回到 QQ 重新点击「趴登录」链接。"
        // Dropping the first character leaves the key incomplete; it gets the same message as a
        // link to the wrong host.
        assertEquals(linkError, open("weltevio-installer://qq-login#${key.drop(1)}"))
        assertEquals(linkError, open("weltevio-installer://elsewhere#$key"))
        // Any work started by the links must end before the test checks that nothing was bound.
        rule.await { !rule.controller.busy }
        assertNull(rule.controller.boundSession)

        // The key was not spent by the refused links.
        open("weltevio-installer://qq-login#$key")
        rule.await { rule.controller.boundSession != null }
        val session = rule.controller.boundSession!!
        assertEquals("alice", session.name)
        assertEquals(SessionType.LuckyFish, session.type)
        // AL matches the first two letters of alice in upper case.
        rule.onNodeWithText("AL").assertIsDisplayed()
        rule.onNodeWithText("LuckyFish").assertIsDisplayed()

        // Holding the clock keeps the expiry snackbar from being dismissed before the await sees
        // it.
        rule.mainClock.autoAdvance = false
        open("weltevio-installer://qq-login#$key")
        rule.await { rule.controller.snackbarMessage?.contains("登录链接已失效") == true }
        // A reused key leaves the existing session unchanged.
        assertEquals(session, rule.controller.boundSession)
    }

    @Test
    fun handoffDialogWritesSessionToGameAndOpensQq() {
        dismissUpdate()
        Device().use { device ->
            rule.pairAndConnect(device)
            // handoff.json sits in the WelteVio folder of the selected package's game files.
            val handoff = File(device.gameFiles(rule.controller.selectedPackage), "WelteVio/handoff.json")
            // Bound while connected, the session goes to the game at once.
            open("weltevio-installer://qq-login#" + issueKey("星枢用户", "Xingcn"))
            // The check for a closing brace keeps the test from reading a file that is only partly
            // written.
            rule.await { handoff.isFile && handoff.readText().endsWith("}") }
            val token = rule.controller.boundSession!!.token
            assertEquals(token, JSONObject(handoff.readText()).getString("token"))
            // The file is deleted so that the later await passes only on a new write caused by the
            // hand-off confirmation.
            handoff.delete()

            // The shadow records activities started from this activity, so the test can inspect
            // the QQ intent without launching anything.
            val shadow = shadowOf(rule.activity)
            rule.runOnUiThread { rule.controller.requestQqHandoff("toXingcn") }
            rule.onNodeWithText("取消").performClick()
            // Cancel resets pendingQqHandoff to the empty string and starts no activity.
            assertEquals("", rule.controller.pendingQqHandoff)
            assertNull(shadow.nextStartedActivity)

            rule.runOnUiThread { rule.controller.requestQqHandoff("toXingcn") }
            rule.onNodeWithText("即将从 MOD 切换前往 xingcn。").assertIsDisplayed()
            rule.onNodeWithText("确认并打开 QQ").performClick()
            val started = shadow.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("mqqapi", started.data?.scheme)
            rule.await { handoff.isFile && handoff.readText().endsWith("}") }
            // The envelope carries the bound token and the session type, Xingcn here.
            val envelope = JSONObject(handoff.readText())
            assertEquals(token, envelope.getString("token"))
            assertEquals("Xingcn", envelope.getString("type"))
        }
    }
}
