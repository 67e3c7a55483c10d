/*
 * Maps a core state string to a short one-line label, and any value outside the four known states
 * shows the not-detected text.
 */
package app.weltevio.installer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CoreStateLabel(state: String) {
    Text(
        text = when (state) {
            "installed" -> "已安装"
            "upgrade" -> "可更新"
            "conflict" -> "冲突"
            "vanilla" -> "纯净原版"
            else -> "未检测"
        },
        maxLines = 1,
        softWrap = false,
    )
}
