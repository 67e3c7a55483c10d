/*
 * Draws the app's root screen and its bottom navigation bar with Jetpack Compose, reading every
 * value it shows from an AppController and writing user choices back to it. WelteVioMobileApp
 * stacks an optional wallpaper, a Scaffold with top and bottom bars, and a set of overlays
 * (connect sheet, conflict dialog, update dialog, handoff dialog), each shown only while its
 * controller field asks for it. Closing an overlay clears that field, which removes the overlay on
 * the next recomposition. WelteVioBottomNavBar holds no selection of its own: the caller passes
 * the active tab and gets taps back through onSelect.
 */
package app.weltevio.installer

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.weltevio.installer.ui.SessionType

/**
 * Recomposes whenever a controller state it reads changes, so the controller fields act as the
 * single source of truth for which overlays are visible.
 */
@Composable
fun WelteVioMobileApp(controller: AppController) {
    // The theme wraps the whole tree, including the sheet and dialogs, so a change to theme id,
    // custom hex or brightness mode restyles them too.
    WelteVioTheme(controller.themeId, controller.customThemeHex, controller.brightnessMode) {
        // Remembered so the host and its queue of snackbars survive recomposition.
        val snackbarHostState = remember { SnackbarHostState() }
        // —— 全局反馈：Snackbar ——
        val snackbarMessage = controller.snackbarMessage
        // Keyed on the message, so the effect restarts only when the value changes. showSnackbar
        // suspends until the bar is dismissed or times out, and only then is the message cleared.
        // Setting a new message while one is showing cancels the old effect before its clear call,
        // and the new one is shown instead. Setting the same string again while it is still
        // pending does not show it twice.
        LaunchedEffect(snackbarMessage) {
            snackbarMessage?.let {
                snackbarHostState.showSnackbar(it)
                controller.clearSnackbar()
            }
        }

        // 背景图壁纸
        val wallpaper = controller.wallpaperBitmap
        // This alpha fades only the image; the fixed 0.55 scrim below is drawn over it regardless.
        val wallpaperAlpha = controller.wallpaperAlpha

        Box(Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)) {
            // Layers are drawn in order: background colour, wallpaper, a 55% background-coloured
            // scrim, then the Scaffold. This keeps text readable over any image.
            if (wallpaper != null) {
                Image(
                    bitmap = wallpaper,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(wallpaperAlpha),
                    contentScale = ContentScale.Crop,
                )

                // 壁纸上叠加半透明背景色遮罩
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            MaterialTheme.colorScheme.background.copy(alpha = 0.55f)
                        )
                )
            }

            // With a wallpaper the Scaffold is transparent so the image and scrim show through.
            // Both bars get the same hasWallpaper flag so they can switch to translucent styling.
            Scaffold(
                containerColor = if (wallpaper != null) Color.Transparent else MaterialTheme.colorScheme.background,
                topBar = {
                    TopBarContent(hasWallpaper = wallpaper != null, controller = controller)
                },
                bottomBar = {
                    BottomBarContent(hasWallpaper = wallpaper != null, controller = controller)
                },
                snackbarHost = {
                    SnackbarHost(
                        hostState = snackbarHostState,
                        modifier = Modifier.navigationBarsPadding(),
                    ) { data ->
                        Snackbar(
                            snackbarData = data,
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                            shape = RoundedCornerShape(12.dp),
                        )
                    }
                }
            ) { innerPadding ->
                ScaffoldContent(innerPadding, controller)
            }
        }

        // Connect Bottom Sheet
        if (controller.showConnectSheet) {
            // skipPartiallyExpanded makes the sheet open straight to full height instead of
            // stopping half way.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // Dismissing by swipe or scrim tap only sets the flag to false, which drops the sheet
            // from composition on the next pass.
            ModalBottomSheet(
                onDismissRequest = { controller.showConnectSheet = false },
                sheetState = sheetState
            ) {
                // The sheet content object is built inside the sheet lambda, so it is created
                // again whenever that lambda recomposes.
                WelteVioMobileAppContent(controller).Content()
            }
        }

        // Conflict or Status dialogs
        controller.conflictPrompt?.let { prompt ->
            AlertDialog(
                onDismissRequest = { controller.conflictPrompt = null },
                confirmButton = {
                    Button(onClick = {
                        controller.conflictPrompt = null
                        controller.performInstall(prompt.packageName, prompt.hash, true)
                    }) {
                        // The prompt is cleared before the install call, but the captured prompt
                        // still supplies packageName and hash. The third argument is true only on
                        // this confirm path. Cancel and outside tap just clear the prompt.
                        Text("覆盖安装")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { controller.conflictPrompt = null }) {
                        Text("取消")
                    }
                },
                title = { Text("检测到冲突") },
                text = { Text("${prompt.summary} 已存在，是否继续安装？") }
            )
        }

        // 内置更新模态
        controller.availableUpdate?.let { update ->
            if (controller.showUpdateModal) {
                // Any exception from version() or notes() falls back to an empty string. An empty
                // version leaves the title as a bare "v", and empty notes are replaced by the
                // default text below.
                val version = runCatching { update.version() }.getOrDefault("")
                val notes = runCatching { update.notes() }.getOrDefault("")

                // While downloading, outside taps and back presses are ignored so the dialog
                // cannot be closed mid-download.
                AlertDialog(
                    onDismissRequest = { if (!controller.updateDownloading) controller.showUpdateModal = false },
                    confirmButton = {
                        Button(
                            enabled = !controller.updateDownloading,
                            onClick = { controller.availableUpdate?.let { controller.downloadAndInstallUpdate(it) } }
                        ) {
                            // Progress is treated as a 0..1 fraction. For example, 0.456 × 100 =
                            // 45.6, and toInt() gives 45, shown as 45%.
                            Text(if (controller.updateDownloading) "下载中 (${(controller.updateProgress * 100).toInt()}%)" else "立即下载并更新")
                        }
                    },
                    dismissButton = {
                        if (!controller.updateDownloading) {
                            // The dismiss button is left out entirely during a download rather
                            // than disabled, matching the blocked onDismissRequest above.
                            TextButton(onClick = { controller.showUpdateModal = false }) {
                                Text("以后再说")
                            }
                        }
                    },
                    title = { Text("发现新版本 v$version") },
                    text = {
                        Column(Modifier.fillMaxWidth()) {
                            Text(
                                "更新内容：",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                notes.ifEmpty { "优化体验，修复部分已知问题。" },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )

                            // The progress bar and status line exist only while updateDownloading
                            // is true. When it is false the dialog shows just the notes.
                            if (controller.updateDownloading) {
                                Spacer(Modifier.height(12.dp))
                                LinearProgressIndicator(
                                    progress = { controller.updateProgress },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    controller.updateStatus.ifEmpty { "正在获取最新版本..." },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                )
            }
        }

        // QQ 退回唤醒确认提示
        if (controller.pendingQqHandoff.isNotEmpty()) {
            // The session is read once per composition, and that same value is passed to
            // confirmQqHandoff and used to pick the labels below, so both agree.
            val boundSession = controller.boundSession
            AlertDialog(
                onDismissRequest = { controller.dismissQqHandoff() },
                confirmButton = {
                    Button(onClick = { controller.confirmQqHandoff(boundSession) }) {
                        Text("确认并打开 QQ")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { controller.dismissQqHandoff() }) {
                        Text("取消")
                    }
                },
                title = { Text("唤起 QQ 确认") },
                text = {
                    val (from, to) = when (controller.pendingQqHandoff) {
                        "toXingcn" -> if (boundSession?.type == SessionType.LuckyFish) Pair("MCQQ", "luckyfish") else Pair("MOD", "xingcn")
                        "toWeltevio" -> if (boundSession?.type == SessionType.LuckyFish) Pair("luckyfish", "MCQQ") else Pair("xingcn", "MOD")
                        "installXingcnQq" -> "MOD" to "MCQQ"
                        else -> "MOD" to "MCQQ"
                    }
                    Column {
                        // from/to come from pendingQqHandoff. "toXingcn" gives MCQQ→luckyfish for
                        // a LuckyFish session and MOD→xingcn otherwise. "toWeltevio" is the
                        // reverse of each. "installXingcnQq" and any unknown value both give
                        // MOD→MCQQ, so a null session or a new key still renders.
                        Text("即将从 $from 切换前往 $to。")
                        Spacer(Modifier.height(8.dp))
                        // The hint repeats the destination label so the user knows where to return
                        // after switching apps.
                        Text(
                            "操作提示：切换完成后，请手动在 QQ 首页转圈等待 1 至 2 秒，然后点击头像返回 $to 以继续执行后续操作。",
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            )
        }
    }
}

/**
 * Stateless: selection comes from activeTab and taps go out through onSelect, so the bar only
 * changes when the caller updates activeTab.
 */
@Composable
internal fun WelteVioBottomNavBar(
    activeTab: NavTab,
    translucent: Boolean,
    onSelect: (NavTab) -> Unit,
) {
    // A light haptic pulse is fired on every tap, including a tap on the tab that is already
    // active.
    val haptic = LocalHapticFeedback.current

    // 壁纸模式下背景更透明
    val bgAlpha = if (translucent) 0.90f else 0.99f
    // For example, with a wallpaper the bar is 90% opaque surface, and without one it is 99%, so a
    // little of the background still shows through.
    val containerColor = MaterialTheme.colorScheme.surface.copy(alpha = bgAlpha)

    // Both elevations are zero so Material adds no tonal tint or shadow, and the container colour
    // stays exactly the alpha-adjusted surface.
    Surface(
        color = containerColor,
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // The system navigation bar padding goes inside the Surface so its colour extends behind
        // the system bar while tabs stay above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
        ) {
            // 顶部分隔线
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
            )

            // The row height matches the tab boxes, so each tab fills its full vertical tap area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp)
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabs are drawn in NavTab declaration order. Each iteration's remembered
                // interaction source and animations are tied to its position in that order.
                NavTab.entries.forEach { item ->
                    val selected = activeTab == item
                    val interactionSource = remember { MutableInteractionSource() }
                    val isPressed by interactionSource.collectIsPressedAsState()

                    // 弹性挤压缩放反馈
                    val scaleTarget = if (isPressed) 0.88f else 1.0f
                    // Pressing shrinks the tab to 88% with a bouncy spring, and releasing springs
                    // it back to 100%.
                    val scale by animateFloatAsState(
                        targetValue = scaleTarget,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
                        label = "tabScale"
                    )

                    // 自适应 Indicator 条宽度动画
                    val indicatorWidth by animateDpAsState(
                        targetValue = if (selected) 28.dp else 0.dp,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
                        label = "tabIndicator"
                    )

                    // The selected icon rises 2dp, with a slight bounce when the selection
                    // changes.
                    val iconOffset by animateDpAsState(
                        targetValue = if (selected) (-2).dp else 0.dp,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
                        label = "tabLift"
                    )

                    // This when is used as a value, so it must cover every NavTab entry. Adding an
                    // entry without a branch fails to compile. Selected tabs use the rounded icon
                    // set and the rest use the outlined set.
                    val icon = when (item) {
                        NavTab.LAUNCH -> if (selected) Icons.Rounded.PlayCircle else Icons.Outlined.PlayCircle
                        NavTab.MODS -> if (selected) Icons.Rounded.GridView else Icons.Outlined.GridView
                        NavTab.WORKSHOP -> if (selected) Icons.Rounded.Explore else Icons.Outlined.Explore
                        NavTab.CUSTOMIZE -> if (selected) Icons.Rounded.AutoAwesome else Icons.Outlined.AutoAwesome
                        NavTab.SETTINGS -> if (selected) Icons.Rounded.Tune else Icons.Outlined.Tune
                    }

                    // Unselected tabs use onSurfaceVariant at 72% alpha for both the icon and the
                    // label.
                    val iconColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f)

                    // weight(1f) gives every tab an equal share of the row. indication = null
                    // removes the ripple; the pressed feedback is the 9% primary tint set in
                    // background instead.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(62.dp)
                            .padding(horizontal = 2.dp, vertical = 2.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isPressed) MaterialTheme.colorScheme.primary.copy(alpha = 0.09f) else Color.Transparent)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    onSelect(item)
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // 顶部动态展开指示器
                        if (indicatorWidth > 0.dp) {
                            // The indicator grows from 0 to 28dp when selected and shrinks back
                            // when deselected. It is drawn only while its width is above zero, so
                            // it disappears at the end of that shrink.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .width(indicatorWidth)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp))
                                    .background(MaterialTheme.colorScheme.primary)
                            )
                        }

                        // The press scale is applied to the icon and label only, so the top
                        // indicator keeps its size while pressed.
                        Column(
                            modifier = Modifier.scale(scale),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The tab label doubles as the accessibility description, so screen
                            // readers announce the same text that is shown.
                            Icon(
                                imageVector = icon,
                                contentDescription = item.label,
                                modifier = Modifier
                                    .size(22.dp)
                                    .offset(y = iconOffset),
                                tint = iconColor
                            )
                            Spacer(Modifier.height(3.dp))
                            // Labels are limited to one line and cut with an ellipsis, so a long
                            // label cannot push the 62dp bar taller.
                            Text(
                                text = item.label,
                                color = iconColor,
                                fontSize = 11.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 13.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
