package app.weltevio.installer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Launch tab lists the device's channels, launches a game and reads its log. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that both cards sit clear of the snackbar and bottom bar (a click there is lost).
@Config(qualifiers = "w400dp-h1000dp")
class LaunchTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val device = Device()

    @After fun stop() = device.close()

    @Test
    fun listsChannelsLaunchesAndReadsLog() {
        val bili = "com.example.astralgame.bilibili"
        rule.pairAndConnect(device)
        val c = rule.controller
        assertEquals(listOf("com.example.astralgame" to "1.8.2", bili to "1.9.0"),
            c.channels.map { it.packageName to it.versionName })
        rule.onNodeWithText("官服 · 官方").assertIsDisplayed()
        rule.onNodeWithText("B服 · 哔哩哔哩").assertIsDisplayed()
        rule.onNodeWithText("v1.9.0 · 未运行").assertIsDisplayed()
        // The B服 card's button (the bottom bar's tab also reads 启动 and carries it as its description).
        rule.onAllNodes(hasText("启动") and hasClickAction() and !hasContentDescription("启动"))[1].performClick()
        rule.await { !c.busy && c.channels.any { it.packageName == bili && it.running } }
        assertEquals(bili, c.selectedPackage)
        assertFalse(c.channels[0].running)
        rule.onNodeWithText("v1.9.0 · 运行中").assertIsDisplayed()
        rule.onAllNodesWithText("读取日志")[1].performClick()
        rule.await { !c.busy && c.channelLog.isNotEmpty() }
        assertTrue(c.channelLog, c.channelLog.contains("Start proc") && c.channelLog.contains(bili))
        rule.onNodeWithText("Start proc", substring = true).performScrollTo().assertIsDisplayed()
    }
}
