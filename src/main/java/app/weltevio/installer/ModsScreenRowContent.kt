/*
 * Shows a banner row that reports the controller's legacy module IDs, with a button that asks the
 * controller to clean them all up.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ModsScreenRowContent(
    private val controller: AppController,
) {
    @Composable
    fun Content() {
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The message takes the remaining width through weight(1f), leaving the button its
                // natural size. It embeds the count and the IDs joined with the Chinese
                // enumeration comma, so two IDs a and b appear as 2 and a、b.
                Text(
                    text =
                        "检测到 ${controller.legacyModuleIds.size} 个旧版残留功能模块（${controller.legacyModuleIds.joinToString("、")}），可直接清理以免占数或冲突。",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
                // Disabled while the controller is busy or a batch mod operation is running, so
                // cleanup cannot be started while either flag is set.
                TextButton(
                    onClick = { controller.cleanLegacyOfficialModules() },
                    enabled = !controller.busy && !controller.batchModsBusy,
                ) { Text("全部清理") }
            }
    }
}
