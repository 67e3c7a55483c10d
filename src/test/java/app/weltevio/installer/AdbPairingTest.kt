package app.weltevio.installer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pairing with the 6-digit code, then connecting on the debugging port, from the connect sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AdbPairingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val device = Device()

    @After fun stop() = device.close()

    @Test
    fun pairsThenConnectsFromTheSheet() {
        rule.onAllNodesWithText("连接")[0].performClick()
        rule.onNodeWithText("配对端口").performTextInput(device.standIn.pairPort().toString())
        rule.onNodeWithText("6 位配对码").performTextInput(device.standIn.pairingCode())
        rule.onNodeWithText("无线调试端口（首次可手填）").performTextInput(device.standIn.adbPort().toString())
        rule.onNodeWithText("配对并连接").performClick()
        rule.await { rule.controller.adbConnected && rule.controller.channels.isNotEmpty() }
        rule.onNodeWithText("当前已连接本机无线调试 (127.0.0.1:${device.standIn.adbPort()})。").assertExists()
    }

    @Test
    fun wrongCodeAndUnpairedKeyAreToldApart() {
        // The snackbar would clear the message after showing it; with the clock stopped it stays.
        rule.mainClock.autoAdvance = false
        val controller = rule.controller
        // No port typed and none discovered: a message, and nothing starts.
        rule.runOnUiThread { controller.connectLocalAdb() }
        assertEquals("请填写无线调试端口", controller.snackbarMessage)
        assertEquals(false, controller.busy)
        rule.runOnUiThread {
            controller.connectionPortInput = device.standIn.adbPort().toString()
            controller.connectLocalAdb()
        }
        rule.await { !controller.busy && controller.snackbarMessage != null }
        assertTrue(controller.snackbarMessage!!, controller.snackbarMessage!!.contains("本机尚未配对"))
        val wrong = if (device.standIn.pairingCode() == "000000") "111111" else "000000"
        rule.runOnUiThread {
            controller.pairingPortInput = device.standIn.pairPort().toString()
            controller.pairingCodeInput = wrong
            controller.pairAndConnectLocalAdb()
        }
        rule.await { !controller.busy && controller.snackbarMessage?.contains("配对码不正确") == true }
        assertEquals(false, controller.adbConnected)
    }
}
