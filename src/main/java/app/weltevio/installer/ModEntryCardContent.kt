/*
 * Lays out one installed mod entry as a row: a text column with the name and a summary, then an
 * uninstall button at the end. The button calls controller.uninstallModEntry for this entry. It is
 * disabled while the controller reports a mod task or a general task as busy.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ModEntryCardContent(
    controller: AppController,
    entry: InstalledModEntry,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = entry.name.ifEmpty { entry.id },
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${if (entry.isXspkgModule) "优化模块 (.xspkg)" else "贴图包 (modimg)"} · v${entry.version} · 文件 ${entry.presentCount}/${maxOf(1, entry.declaredCount)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Remembering the click lambda keyed on controller and entry keeps the same instance
        // across recompositions until either of them changes.
        val uninstall = remember(controller, entry) { { controller.uninstallModEntry(entry) } }
        OutlinedButton(
            onClick = uninstall,
            enabled = !controller.modTaskBusy && !controller.busy,
        ) { Text("卸载") }
    }
}
