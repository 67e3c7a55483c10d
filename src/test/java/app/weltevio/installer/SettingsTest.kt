/*
 * Drives the settings sheet through Compose nodes found by their labels and checks the outcome on
 * the controller. After each recreate the controller is fetched again from the new activity, so
 * the assertions test what was saved and loaded, not what stayed in memory.
 */
package app.weltevio.installer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Theme, brightness and wallpaper settings persist; the payload cache is cleared; the log is exported. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() = rule.onNodeWithContentDescription("设置").performClick()

    @Test
    fun themeColourAndBrightnessSurviveRecreate() {
        openSettings()
        rule.onNodeWithText("星樱粉").performClick()
        assertEquals("rose", rule.controller.themeId)
        // performScrollTo brings the option into the 400×800 dp window set by @Config before the
        // click.
        rule.onNode(hasText("自定义") and isSelectable()).performScrollTo().performClick()
        rule.onNodeWithText("主色（如 #1370F3）").performTextReplacement("22aa44")
        rule.onNodeWithText("深色模式").performClick()
        rule.activityRule.scenario.recreate()
        val c = rule.controller
        assertEquals("custom", c.themeId)
        // The typed "22aa44" is kept as "#22AA44", upper-cased and with a # prefix.
        assertEquals("#22AA44", c.customThemeHex)
        assertEquals(ThemeBrightnessMode.DARK, c.brightnessMode)
    }

    @Test
    fun wallpaperImportOpacityAndRemoval() {
        val image = File(rule.activity.cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openSettings()
        rule.runOnUiThread { rule.controller.importWallpaperUri(Uri.fromFile(image)) }
        rule.await { rule.controller.wallpaperBitmap != null }
        // The opacity slider must be the only node with a SetProgress action, since onNode fails
        // on more than one match.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.activityRule.scenario.recreate()
        assertEquals(0.5f, rule.controller.wallpaperAlpha, 0.001f)
        assertNotNull(rule.controller.wallpaperBitmap)
        openSettings()
        rule.onNodeWithText("移除壁纸").performClick()
        assertNull(rule.controller.wallpaperBitmap)
        // Removal must clear both the bitmap in memory and the saved file.
        assertFalse(File(rule.activity.filesDir, "wallpaper.jpg").exists())
    }

    @Test
    fun cacheIsClearedAndLogIsExported() {
        val cache = rule.controller.payloadCacheDir.apply { mkdirs() }
        File(cache, "a.bin").writeBytes(ByteArray(2048))
        File(cache, "b.bin").writeBytes(ByteArray(1024))
        // Back in the app, the size is read again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        openSettings()
        // 2048 + 1024 = 3072 bytes, shown as 3.0 KB: the size is divided by 1024 and given one
        // decimal.
        rule.onNodeWithText("资源缓存：3.0 KB").assertExists()
        rule.onNodeWithText("清理缓存").performClick()
        rule.onNodeWithText("资源缓存：0 B").assertExists()
        assertEquals(0, cache.listFiles()!!.size)

        rule.onNodeWithText("导出诊断日志").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val title = request.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        // The suggested name must carry a block of eight digits and a block of six.
        assertTrue(title, title.matches(Regex("weltevio-log-\\d{8}-\\d{6}\\.txt")))
        val out = File(rule.activity.cacheDir, "export.txt")
        // Robolectric delivers the picker's result with a file URI; the app writes the log there
        // later, so the test waits until the file has content.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        rule.await { out.length() > 0 }
        val text = out.readText()
        // The log gives the cleared size in exact bytes, 3072, while the screen showed 3.0 KB.
        assertTrue(text, text.contains("启动 v") && text.contains("清理资源缓存 3072 B"))
    }
}
