package app.weltevio.installer

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app opens with its bars and five tabs, and each tab shows its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabsSwitchScreensAndRefreshOnOpen() {
        rule.onNodeWithText("本机 ADB").assertIsDisplayed()
        rule.onNodeWithContentDescription("模组").performClick()
        rule.onNodeWithText("安装本地模组 (.zip)").assertIsDisplayed()
        // Opening the Workshop starts a refresh; with no server here it ends in an error state.
        rule.onNodeWithContentDescription("工坊").performClick()
        rule.await { rule.controller.workshopError.isNotEmpty() }
        assertEquals(NavTab.WORKSHOP, rule.controller.activeTab)
        rule.onNodeWithContentDescription("自定义").performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("导出诊断日志").assertIsDisplayed()
        // The top bar's connect action opens the connect sheet.
        rule.onAllNodesWithText("连接")[0].performClick()
        rule.onNodeWithText("配对并连接").assertIsDisplayed()
    }
}
