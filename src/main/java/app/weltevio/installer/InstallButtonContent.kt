/*
 * Draws the inside of an install button: a 16 dp download icon, a 4 dp gap, then a label picked
 * from two flags.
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

internal class InstallButtonContent(
    private val sameInstalled: Boolean,
    private val cached: Boolean,
) {
    @Composable operator fun invoke(scope: RowScope) {
        Icon(Icons.Rounded.Download, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        // sameInstalled wins over cached, so both true gives the reinstall label, only cached
        // gives install-now, and neither gives download-and-install.
        Text(if (sameInstalled) "重装" else if (cached) "立即安装" else "下载并安装")
    }
}
