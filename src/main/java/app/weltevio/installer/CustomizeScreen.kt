/*
 * Provides the customisation screen. Filter chips switch between four sections: profiles, fonts,
 * lobby background and home UI. Each control shows a value read from the controller's customize
 * state or lobby config. A change goes back through controller.customizeOp as an operation name
 * plus a map holding only the changed field. The small helpers at the end draw radio lists,
 * switches and sliders. Apart from the slider's drag value, they keep no state of their own.
 */
package app.weltevio.installer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.FontDownload
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun CustomizeScreen(controller: AppController) {
    // rememberSaveable keeps the chosen section across configuration changes. The screen opens on
    // "profiles".
    var section by rememberSaveable { mutableStateOf("profiles") }
    // The list is rebuilt on every recomposition, so badges follow the current counts. takeIf
    // drops a zero count, so no badge appears then. With 3 imported fonts, for example, the chip
    // reads "字体 3".
    val nav = listOf(
        CustomizeNavItem("profiles", "角色配置", Icons.Rounded.Face),
        CustomizeNavItem("fonts", "字体", Icons.Rounded.FontDownload, controller.customFonts.size.takeIf { it > 0 }?.toString()),
        CustomizeNavItem("lobby", "大厅背景", Icons.Rounded.Wallpaper, controller.lobbyBgMedia.size.takeIf { it > 0 }?.toString()),
        CustomizeNavItem("home", "主界面", Icons.Rounded.Dashboard),
    )
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), Arrangement.spacedBy(8.dp)) {
        // This banner only shows; the controls below stay visible and enabled while ADB is
        // disconnected.
        if (!controller.adbConnected) {
            OutlinedCard(shape = RoundedCornerShape(16.dp), colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("未连接 ADB，连接后才能读取和修改自定义设置", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    FilledTonalButton(onClick = { controller.openConnectSheet() }) { Text("连接") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the chips the remaining width and lets them scroll sideways, which
            // keeps the refresh button pinned at the right.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                nav.forEach { item ->
                    FilterChip(
                        selected = section == item.key,
                        onClick = { section = item.key },
                        label = { Text(if (item.badge != null) "${item.label} ${item.badge}" else item.label) },
                        leadingIcon = { Icon(item.icon, null, Modifier.size(18.dp)) },
                    )
                }
            }
            // Refresh is disabled while a customize operation is running, which prevents
            // overlapping reloads.
            IconButton(onClick = { controller.refreshCustomizeStateAsync() }, enabled = !controller.customizeBusy) {
                Icon(Icons.Rounded.Refresh, "刷新")
            }
        }
        if (controller.customizeBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), Arrangement.spacedBy(4.dp)) {
            val s = controller.customizeState
            // Any key other than "profiles", "fonts" and "lobby" falls to the else branch, which
            // is where "home" is handled.
            when (section) {
                "profiles" -> {
                    // All three groups send the same set_profile operation. Only the kind tag
                    // tells the groups apart.
                    ProfileChoices(controller, "卡牌配置", "card", s.cardProfiles, s.activeCardProfile)
                    ProfileChoices(controller, "音频配置", "audio", s.audioProfiles, s.activeAudioProfile)
                    ProfileChoices(controller, "角色配置", "character", s.characterProfiles, s.activeCharacterProfile)
                }
                "fonts" -> {
                    Button(onClick = { controller.requestPickCustomFont() }) { Text("导入字体文件 (.ttf / .otf)") }
                    // The label looks up the file size by name. firstOrNull uses the first match
                    // when names repeat, and a missing entry shows as 0 bytes.
                    Choices("字体文件", controller.customFonts.map { it.name }, s.selectedFontFile, "尚未导入字体",
                        { n -> "$n（${PayloadDownloadManager.formatBytes(controller.customFonts.firstOrNull { it.name == n }?.sizeBytes ?: 0L)}）" }) {
                        // Each set_font call carries one key (file, family, cjkOnly or
                        // replaceHeadings), so the other font settings are left out of that
                        // request.
                        controller.customizeOp("set_font", mapOf("file" to it))
                    }
                    Choices("字体族", controller.fontFamilies, s.selectedFontFamily, "暂无可选字体族") {
                        controller.customizeOp("set_font", mapOf("family" to it))
                    }
                    SwitchRow("仅替换中日韩字符", s.fontCjkOnly) { controller.customizeOp("set_font", mapOf("cjkOnly" to it)) }
                    SwitchRow("同时替换标题字体", s.fontReplaceHeadings) { controller.customizeOp("set_font", mapOf("replaceHeadings" to it)) }
                }
                "lobby" -> LobbySection(controller)
                else -> {
                    val h = s.homeUiDebug
                    // set wraps one field and value into a set_home_ui operation, the same way
                    // LobbySection does for set_lobby_bg.
                    val set = { field: String, v: Any -> controller.customizeOp("set_home_ui", mapOf(field to v)) }
                    SwitchRow("隐藏原版背景动画", h.hideVanillaBgAnim) { set("hideVanillaBgAnim", it) }
                    SwitchRow("紧凑大厅徽章", h.compactLobbyBadges) { set("compactLobbyBadges", it) }
                    SwitchRow("隐藏大厅广告", h.hideLobbyAds) { set("hideLobbyAds", it) }
                    SwitchRow("显示调试边框", h.showDebugOutline) { set("showDebugOutline", it) }
                    // Opacity runs from 0 to 100 and is sent as a whole number. A drag ending at
                    // 57.6, for example, sends 58 and displays "58%".
                    SliderRow("HUD 不透明度", h.customHudOpacity.toFloat(), 0f..100f, { "${it.roundToInt()}%" }) { set("customHudOpacity", it.roundToInt()) }
                }
            }
        }
    }
}

@Composable
private fun LobbySection(controller: AppController) {
    val c = controller.lobbyBgConfig
    val set = { field: String, v: Any -> controller.customizeOp("set_lobby_bg", mapOf(field to v)) }
    // Rounds to two decimals and returns a Double. For example, 1.237 becomes 123.7, then 124,
    // then 1.24.
    val round = { v: Float -> (v * 100).roundToInt() / 100.0 }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { controller.requestPickLobbyBgImage() }) { Text("导入图片") }
        Button(onClick = { controller.requestPickLobbyBgVideo() }) { Text("导入视频") }
    }
    SectionTitle("背景素材")
    // With no media the hint replaces the list, because the forEach below then draws nothing.
    if (controller.lobbyBgMedia.isEmpty()) Hint("尚未导入背景素材")
    controller.lobbyBgMedia.forEach { m ->
        val selected = c.selectedFile == m.name
        Row(
            Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton) { set("selectedFile", m.name) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected, null)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(m.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only the kind "video" is labelled as a video; every other kind is shown as an
                // image.
                Hint("${if (m.kind == "video") "视频" else "图片"} · ${PayloadDownloadManager.formatBytes(m.sizeBytes)}")
            }
            IconButton(onClick = { controller.customizeOp("delete_lobby_media", mapOf("name" to m.name)) }) {
                Icon(Icons.Rounded.Delete, "删除")
            }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    SwitchRow("启用自定义大厅背景", c.enabled) { set("enabled", it) }
    SectionTitle("填充方式")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The key (cover, contain or stretch) is what gets sent; the Chinese label is display
        // only.
        listOf("cover" to "裁剪填满", "contain" to "完整显示", "stretch" to "拉伸").forEach { (key, label) ->
            FilterChip(selected = c.fillMode == key, onClick = { set("fillMode", key) }, label = { Text(label) })
        }
    }
    // Brightness is limited to 0.2–2 and speed to 0.25–3. Both are sent rounded to two decimals,
    // while the label shows the live slider value.
    SliderRow("亮度", c.brightness, 0.2f..2f, { "%.2f".format(it) }) { set("brightness", round(it)) }
    SliderRow("播放速度", c.speed, 0.25f..3f, { "%.2fx".format(it) }) { set("speed", round(it)) }
    SwitchRow("视频静音", c.muted) { set("muted", it) }
    // Volume is kept as a 0–1 fraction and shown as a percentage, so 0.456 displays as "46%" and
    // is sent as 0.46.
    SliderRow("视频音量", c.volume, 0f..1f, { "${(it * 100).roundToInt()}%" }) { set("volume", round(it)) }
    SwitchRow("静音原版背景音乐", c.muteVanillaBgm) { set("muteVanillaBgm", it) }
    SwitchRow("子界面同步背景", c.syncSubPanels) { set("syncSubPanels", it) }
    SwitchRow("每次进入大厅随机切换", c.randomOnLobby) { set("randomOnLobby", it) }
}

@Composable
private fun ProfileChoices(controller: AppController, title: String, kind: String, profiles: List<String>, active: String?) {
    Choices(title, profiles, active, "设备上暂无此类配置") {
        controller.customizeOp("set_profile", mapOf("kind" to kind, "name" to it))
    }
}

@Composable
private fun Choices(
    title: String,
    options: List<String>,
    selected: String?,
    empty: String,
    label: (String) -> String = { it },
    onPick: (String) -> Unit,
) {
    SectionTitle(title)
    if (options.isEmpty()) Hint(empty)
    options.forEach { o ->
        Row(
            Modifier.fillMaxWidth().selectable(o == selected, role = Role.RadioButton) { onPick(o) }.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(o == selected, null)
            Spacer(Modifier.width(8.dp))
            Text(label(o), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** Follows the finger locally and sends the value once, when the drag ends. */
@Composable
private fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: (Float) -> String, onDone: (Float) -> Unit) {
    // Keying remember on value resets the local value whenever the incoming value changes, for
    // example after a refresh. coerceIn clamps a stored value outside the range, so brightness 3.0
    // is shown as 2.0.
    var v by remember(value) { mutableFloatStateOf(value.coerceIn(range)) }
    Text("$label：${format(v)}", style = MaterialTheme.typography.bodyMedium)
    // onValueChangeFinished sends the last local value, so a single drag produces one request
    // instead of one per frame.
    Slider(v, { v = it }, valueRange = range, onValueChangeFinished = { onDone(v) })
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
