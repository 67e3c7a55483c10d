/*
 * Fills a button's row with a download icon, a 6dp gap and a one-line label picked from a core
 * state string.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CoreStateButtonContent(state: String) {
    Icon(
        imageVector = Icons.Rounded.Download,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = when (state) {
            "installed" -> "重新校验安装"
            "upgrade" -> "更新核心插件"
            else -> "安装官方插件 Mod"
        },
        maxLines = 1,
        softWrap = false,
    )
}
