/*
 * Runs the Workshop tab's platform account flow under WithServer. It covers registering, keeping
 * the account across an activity recreation, logging out, a failed login, and a reaction held
 * until login. openWorkshop runs before each test: it waits for the update check, hides the update
 * modal, opens the Workshop tab and waits for the mod list that both tests use. submit fills the
 * open dialog and presses its button, so a dialog must be opened first by clicking 登录.
 */
package app.weltevio.installer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Platform account through the Workshop tab's login dialog, and reactions sent after login. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class PlatformAccountTest : WithServer() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openWorkshop() {
        // The update modal is hidden only once the check has finished.
        rule.await { !rule.controller.updateChecking }
        rule.runOnUiThread { rule.controller.showUpdateModal = false }
        rule.onNodeWithContentDescription("工坊").performClick()
        rule.await { rule.controller.workshopMods.isNotEmpty() }
    }

    /** Fills the open dialog and presses its button (the confirm button, not the tab of the same name). */
    private fun submit(user: String, password: String, button: String) {
        rule.onNodeWithText("用户名").performTextInput(user)
        rule.onNodeWithText("密码").performTextInput(password)
        // Matching inside a dialog and excluding selectable nodes leaves only the dialog's confirm
        // button, even though a tab carries the same text.
        rule.onNode(hasText(button) and hasAnyAncestor(isDialog()) and !isSelectable()).performClick()
    }

    @Test
    fun registerLogoutWrongPasswordAndRestart() {
        rule.onNodeWithText("登录").performClick()
        // Switches the dialog to its register form, which adds the 昵称 field.
        rule.onNodeWithText("注册").performClick()
        rule.onNodeWithText("昵称").performTextInput("星光")
        submit("alice_01", "secret123", "注册并登录")
        rule.await { rule.controller.platformUser != null }
        val uid = rule.controller.platformUser!!.uid
        // The uid comes from the server, so it is checked only to be positive.
        assertTrue(uid > 0)
        // The account line shows the nickname, not the username.
        rule.onNodeWithText("星光 · UID $uid").assertIsDisplayed()

        // The account is kept across a controller restart.
        rule.activityRule.scenario.recreate()
        assertEquals(uid, rule.controller.platformUser?.uid)
        assertEquals("alice_01", rule.controller.platformUser?.username)

        // After recreation the selected tab is not assumed, so the Workshop tab is opened again.
        rule.onNodeWithContentDescription("工坊").performClick()
        rule.onNodeWithText("退出").performClick()
        // Logout takes effect at once, without an await.
        assertNull(rule.controller.platformUser)
        rule.onNodeWithText("星枢平台账号 · 未登录").assertIsDisplayed()

        rule.onNodeWithText("登录").performClick()
        submit("alice_01", "wrong-pass", "登录")
        // A wrong password fills platformAuthError and leaves platformUser null.
        rule.await { rule.controller.platformAuthError.isNotEmpty() }
        rule.onNodeWithText("用户名或密码错误").assertIsDisplayed()
        assertNull(rule.controller.platformUser)
    }

    @Test
    fun reactionWhileLoggedOutIsSentAfterLogin() {
        // Registers bob_02 directly through the client, so the account exists while the app is
        // still logged out.
        PlatformAccountClient.register("bob_02", "secret123", "")
        val mod = rule.controller.workshopMods.first()
        val emote = GameEmoteCatalog.FEATURED_IDS.first()
        // A reaction sent while logged out opens the login dialog instead of going out.
        rule.runOnUiThread { rule.controller.sendReaction(mod, emote) }
        assertTrue(rule.controller.showPlatformLoginDialog)
        submit("bob_02", "secret123", "登录")
        // reactionTotal reaching 1 shows the held reaction was sent after login, exactly once.
        rule.await { rule.controller.workshopMods.first { it.id == mod.id }.reactionTotal == 1 }
        val sent = rule.controller.workshopMods.first { it.id == mod.id }.reactions.single()
        assertEquals(emote, sent.emoteId)
        assertTrue(sent.mine)
        // The login dialog is closed once the held reaction has been sent.
        assertEquals(false, rule.controller.showPlatformLoginDialog)
    }
}
