package app.weltevio.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ModsScreen(controller: AppController, onOpenWorkshop: () -> Unit) {
    val groups = OfficialModulesCatalog.GROUPS
    val selectedGroupState = rememberSaveable { mutableStateOf<String?>(groups[0]) }
    val chip = remember(selectedGroupState) { ModsScreenGroupChip(groups, selectedGroupState) }
    val banner = remember(controller) { ModsScreenRowContent(controller) }
    val group = selectedGroupState.value
    val modules = OfficialModulesCatalog.ALL.filter { group == null || group == groups[0] || it.group == group }
    val states = controller.officialModuleStates
    val batchEnabled = !controller.busy && !controller.batchModsBusy
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (controller.legacyModuleIds.isNotEmpty()) {
            item {
                Card(
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
                ) { banner.Content() }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已安装模组", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { controller.refreshInstalledMods() }, enabled = !controller.busy) { Text("刷新") }
            }
        }
        if (controller.installedMods.isEmpty()) {
            item {
                Text(
                    if (controller.adbConnected && controller.selectedPackage.isNotEmpty()) "当前渠道尚未安装模组。"
                    else "请先连接本机 ADB，并在「启动」页选择游戏渠道。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        items(controller.installedMods, key = { it.id }) { entry ->
            OutlinedCard(shape = MaterialTheme.shapes.large) { ModEntryCardContent(controller, entry) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { controller.requestPickLocalArchive() },
                    enabled = !controller.busy && !controller.modTaskBusy,
                ) { Text("安装本地模组 (.zip)") }
                OutlinedButton(onClick = onOpenWorkshop) { Text("前往工坊") }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("官方功能模块", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { controller.setOfficialModulesEnabled(modules.map { it.id }, true) }, enabled = batchEnabled) {
                    Text("全部启用")
                }
                TextButton(onClick = { controller.setOfficialModulesEnabled(modules.map { it.id }, false) }, enabled = batchEnabled) {
                    Text("全部停用")
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(groups.size) { index -> chip.Item(this, index) }
            }
        }
        items(modules, key = { "official:" + it.id }) { module ->
            val enabled = states[module.id]
            OutlinedCard(shape = MaterialTheme.shapes.medium) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(module.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            module.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (enabled == null) {
                            Text("未安装", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.tertiary)
                        }
                    }
                    Switch(
                        checked = enabled == true,
                        onCheckedChange = { controller.setOfficialModuleEnabled(module.id, it) },
                        enabled = batchEnabled && !controller.modTaskBusy,
                    )
                }
            }
        }
    }
}
